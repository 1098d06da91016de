package io.lorderel.client

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Response
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import java.time.Duration
import java.time.OffsetDateTime

/** LordeRel API client. */
class Client(apiKey: String) {
    companion object {
        /** API base url. */
        @JvmStatic
        var baseUrl = "https://api.lorderel.io/v1"
    }

    private val gson = GsonBuilder()
        .registerTypeAdapter(OffsetDateTime::class.java, JsonDeserializer { json, _, _ -> OffsetDateTime.parse(json.asString) })
        .registerTypeAdapter(Duration::class.java, JsonDeserializer { json, _, _ -> Duration.ofMillis(json.asLong) })
        .create()
    
    /** API key. */
    var apiKey: String = apiKey

    /**
     * Convert HTML/URL to PDF.
     * @throws QuotaException
     * @throws ConversionException
     * @throws UnauthorizedException
     * @throws BadRequestException
     * @throws ForbiddenActionException
     */
    fun convert(params: Parameters): Result {
        // Only the entries of toMap reach the JSON body, so a field absent from that map is never
        // sent.
        val body = gson.toJson(params.toMap())

        val (_, response) = Fuel.post("$baseUrl/conversions")
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer $apiKey")
            .body(body)
            .response()

        // Only 201 counts as success; every other status is raised as a RequestException or one of
        // its subclasses.
        return when (response.statusCode) {
            201 -> makeResult(response)
            401 -> throw UnauthorizedException(getApiErrors(response.data))
            400 -> throw BadRequestException(getApiErrors(response.data))
            403 -> throw ForbiddenActionException(getApiErrors(response.data))
            402 -> throw QuotaException(getApiErrors(response.data))
            500 -> throw ConversionException(getApiErrors(response.data))
            else -> throw RequestException(getApiErrors(response.data), "Unknown error.")
        }
    }

    /** Convert URL to PDF. */
    fun convertURL(url: String, params: ConversionParameters? = null) = convert(
        (params ?: ConversionParameters()).apply { this.url = url }
    )

    /** Convert HTML string to PDF. */
    fun convertHTML(html: String, params: ConversionParameters? = null) = convert(
        (params ?: ConversionParameters()).apply { this.html = html }
    )

    /** Convert using params and return PDF byte array. */
    fun convertToByteArray(params: Parameters) = convert(params.apply {
        // apply mutates the caller's params, which keep cdn off and storage cleared after this
        // call.
        cdn = false
        storage = null
    }).bytes

    /** Convert using params and return hosted conversion result. */
    fun convertUsingCDN(params: Parameters) = convert(params.apply { cdn = true }) as Conversion

    /** Convert using params and return stored conversion result. */
    fun convertUsingStorage(params: Parameters, configure: (StorageParameter.() -> Unit)? = null) =
        convert(
            params.apply {
                // A null configure leaves the new StorageParameter with its defaults; any earlier
                // storage value is replaced.
                storage = StorageParameter().apply { configure?.invoke(this) }
            }
        ) as Conversion

    /**
     * Extract error responses from response. The JDK's HttpURLConnection drops the body of a 401
     * answer to a streamed POST, so an empty body gives no errors.
     */
    private fun getApiErrors(body: ByteArray) =
        gson.fromJson(String(body), ErrorResponse::class.java)?.errors ?: emptyList()

    /** Make a result from the response. */
    private fun makeResult(response: Response): Result {
        // Only the first Content-Type value is used; a missing header is treated as raw bytes.
        val contentTypes = response.headers["Content-Type"].toTypedArray()

        val contentType = if (contentTypes.isNotEmpty()) {
            contentTypes[0]
        } else {
            "application/octet-stream"
        }

        // Only the exact "application/json" value yields a Conversion; any other type, including
        // one with parameters, becomes a BytesResult.
        return when (contentType) {
            "application/json" -> {
                gson.fromJson<Conversion>(
                    String(response.body().toByteArray()),
                    Conversion::class.java
                )
            }
            else -> BytesResult(response.body().toByteArray())
        }
    }
}
