package io.lorderel.client

import java.io.BufferedInputStream
import java.net.URL
import java.time.OffsetDateTime

/** A hosted conversion result. */
class Conversion(
    val initializedAt: OffsetDateTime,
    val finishedAt: OffsetDateTime,
    val status: String,
    val error: String?,
    val result: ConversionResult
) : AbstractResult() {
    companion object {}

    private var pdf: ByteArray? = null
    
    /** Download the result bytes and return them. */
    fun download(): ByteArray {
        // Any status other than "succeeded" refuses the download, even when a result URL is
        // present.
        if (status != "succeeded") {
            throw Exception("Cannot download failed conversion.")
        }

        // Each instance fetches the URL once; later reads of bytes reuse the cached array.
        if (pdf != null) {
            return pdf!!
        }

        pdf = BufferedInputStream(URL(result.url).openStream()).use { it.readAllBytes() }

        return pdf!!
    }

    /** Download the result bytes, if they have not been fetched already. */
    override val bytes: ByteArray
        get() = download()
}
