/*
 * Contract for a result exposing raw bytes and saving them to a file path.
 */
package io.lorderel.client

interface Result {
    val bytes: ByteArray
    fun saveTo(path: String)
}
