/*
 * Holds a storage disk and path; toMap omits either one left empty, so defaults yield an empty
 * map.
 */
package io.lorderel.client

data class StorageParameter(var disk: String = "", var path: String = "") {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "disk" to disk.takeIf { it.isNotEmpty() },
            "path" to path.takeIf { it.isNotEmpty() }
        ).filterValues { it != null } as Map<String, Any>
    }
}
