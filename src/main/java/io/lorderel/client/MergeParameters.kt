/*
 * Gathers conversion parameter sets, optional passwords, a CDN flag and storage settings for a
 * merge request, then flattens them into a map. Documents are appended either ready-made or
 * created and configured in place.
 */
package io.lorderel.client

class MergeParameters (
    var documents: MutableList<ConversionParameters> = mutableListOf(),
    var ownerPassword : String? = null,
    var userPassword : String? = null,
    override var cdn: Boolean? = null,
    override var storage: StorageParameter? = null
) : Parameters {
    fun useStorage(configure: ((StorageParameter) -> Unit)?) {
        val param = StorageParameter()
        configure?.invoke(param)
        storage = param
    }

    fun useStorage(use: Boolean = true) {
        if (use) {
            // Installs a fresh default StorageParameter, replacing any earlier one and its
            // settings.
            useStorage {  }
        } else {
            storage = null
        }
    }

    fun addDocuments(vararg documents: ConversionParameters) {
        this.documents.addAll(documents)
    }

    fun addDocument(configure: ((ConversionParameters) -> Unit)? = null) {
        ConversionParameters().let {
            configure?.invoke(it)
            this.documents.add(it)
        }
    }

    /**
     * Unset passwords, cdn or storage drop out as keys; documents always appear, even as an empty
     * list.
     */
    override fun toMap(): Map<String, Any> {
        return mapOf(
            "documents" to documents.map { it.toMap() },
            "ownerPassword" to ownerPassword,
            "userPassword" to userPassword,
            "cdn" to cdn,
            "storage" to storage?.toMap()
        ).filterValues { it != null } as Map<String, Any>
    }
}
