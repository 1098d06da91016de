/*
 * Contract for request parameters exposing CDN, storage and map conversion.
 */
package io.lorderel.client

interface Parameters {
    var cdn: Boolean?
    var storage: StorageParameter?

    fun toMap(): Map<String, Any>
}
