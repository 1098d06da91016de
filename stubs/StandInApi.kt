/*
 * Stand-in for the conversion API (not the real service): a small local replacement on the JDK's
 * HTTP server, for the tests and the example. Its rendering is a plain stand-in for a browser: the
 * page's text, tags stripped, is written in a standard PDF font. Start: `PORT KEY[:N]...`.
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/** The stand-in API on localhost:[port] (0 for a free one); [keys] are `key` or `key:N` (N conversions allowed). */
class StandInApi(port: Int, keys: List<String>) {
    companion object {
        private val formats = mapOf(
            "letter" to PDRectangle.LETTER, "legal" to PDRectangle.LEGAL,
            "tabloid" to PDRectangle(792f, 1224f), "ledger" to PDRectangle(1224f, 792f),
            "a0" to PDRectangle.A0, "a1" to PDRectangle.A1, "a2" to PDRectangle.A2, "a3" to PDRectangle.A3,
            "a4" to PDRectangle.A4, "a5" to PDRectangle.A5, "a6" to PDRectangle.A6
        )
    }

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val quotas = keys.associate { it.substringBefore(':') to it.substringAfter(':', "").toIntOrNull() }.toMutableMap()
    private val folder = Files.createTempDirectory("stand-in-api")
    private val expiries = ConcurrentHashMap<String, OffsetDateTime>()
    private val gson = GsonBuilder().serializeNulls().create()

    /** Base url of the API, `http://localhost:PORT/v1`. */
    val baseUrl get() = "http://localhost:${server.address.port}/v1"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { handle(it) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Answers one request and logs it: method, path, status, request body. */
    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val path = exchange.requestURI.path
        val (status, type, bytes) = try {
            when {
                exchange.requestMethod == "POST" && path == "/v1/conversions" -> convert(exchange, body)
                exchange.requestMethod == "GET" && path.startsWith("/v1/files/") -> serve(path.removePrefix("/v1/files/"))
                else -> throw ApiFailure(404, "Not found.")
            }
        } catch (e: ApiFailure) {
            Triple(e.status, "application/json", gson.toJson(mapOf("errors" to listOf(mapOf("message" to e.message)))).toByteArray())
        }
        println("${exchange.requestMethod} $path $status $body")
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun convert(exchange: HttpExchange, body: String): Triple<Int, String, ByteArray> {
        val started = OffsetDateTime.now(ZoneOffset.UTC)
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (key == null || key !in quotas) throw ApiFailure(401, "Invalid API key.")
        val request = JsonParser.parseString(body).asJsonObject
        val documents = request.getAsJsonArray("documents")?.map { it.asJsonObject } ?: listOf(request)
        if (documents.isEmpty()) throw ApiFailure(400, "No documents to merge.")
        val storage = request.getAsJsonObject("storage")
        val disk = storage?.get("disk")?.asString ?: "local"
        if (disk != "local") throw ApiFailure(403, "Storage disk '$disk' is not allowed.")
        if (quotas[key] == 0) throw ApiFailure(402, "Conversion quota exceeded.")

        val (bytes, box) = PDDocument().use { pdf ->
            documents.forEach { render(it, pdf) }
            val owner = request.get("ownerPassword")?.asString
            val user = request.get("userPassword")?.asString
            if (owner != null || user != null) pdf.protect(StandardProtectionPolicy(owner ?: "", user ?: "", AccessPermission()))
            ByteArrayOutputStream().also { pdf.save(it) }.toByteArray() to pdf.getPage(0).mediaBox
        }
        synchronized(quotas) { quotas[key]?.let { quotas[key] = it - 1 } }
        val cdn = request.get("cdn")?.asBoolean == true
        if (storage == null && !cdn) return Triple(201, "application/pdf", bytes)

        val (name, expiresAt) = if (storage != null) {
            "local/" + (storage.get("path")?.asString?.trimStart('/') ?: "${UUID.randomUUID()}.pdf") to null
        } else {
            "cdn/${UUID.randomUUID()}.pdf" to started.plusDays(1)
        }
        folder.resolve(name).also { Files.createDirectories(it.parent) }.let { Files.write(it, bytes) }
        expiresAt?.let { expiries[name] = it }
        val finished = OffsetDateTime.now(ZoneOffset.UTC)
        val conversion = mapOf(
            "initializedAt" to started.toString(), "finishedAt" to finished.toString(),
            "status" to "succeeded", "error" to null,
            "result" to mapOf(
                "size" to bytes.size, "width" to box.width.roundToInt(), "height" to box.height.roundToInt(),
                "expiresAt" to expiresAt?.toString(), "runtime" to Duration.between(started, finished).toMillis(),
                "url" to "$baseUrl/files/$name"
            )
        )
        return Triple(201, "application/json", gson.toJson(conversion).toByteArray())
    }

    /** Serves a stored or hosted PDF; a hosted one only until it expires. */
    private fun serve(name: String): Triple<Int, String, ByteArray> {
        val file = folder.resolve(name)
        if (!Files.isRegularFile(file) || expiries[name]?.isBefore(OffsetDateTime.now()) == true) throw ApiFailure(404, "Not found.")
        return Triple(200, "application/pdf", Files.readAllBytes(file))
    }

    /** Adds the pages of one document: its text flowed onto pages of its format, then its page ranges kept. */
    private fun render(doc: JsonObject, pdf: PDDocument) {
        val html = doc.get("html")?.asString
        val url = doc.get("url")?.asString
        if ((html == null) == (url == null)) throw ApiFailure(400, "Give exactly one of html and url.")
        val words = (html ?: fetch(url!!, doc.getAsJsonObject("headers"))).replace(Regex("<[^>]*>"), " ")
            .split(Regex("\\s+")).filter { it.isNotEmpty() }.map { w -> w.map { if (it in ' '..'~') it else '?' }.joinToString("") }
        val format = formats[doc.get("format")?.asString ?: "letter"] ?: throw ApiFailure(400, "Unknown format.")
        val box = if (doc.get("landscape")?.asBoolean == true) PDRectangle(format.height, format.width) else format
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)

        val lines = mutableListOf<String>()
        var line = ""
        for (word in words) {
            val next = if (line.isEmpty()) word else "$line $word"
            if (line.isNotEmpty() && font.getStringWidth(next) * 12 / 1000 > box.width - 72) {
                lines += line
                line = word
            } else {
                line = next
            }
        }
        if (line.isNotEmpty() || lines.isEmpty()) lines += line

        val first = pdf.numberOfPages
        lines.chunked(((box.height - 72) / 14).toInt()).forEach { chunk ->
            val page = PDPage(box).also { pdf.addPage(it) }
            PDPageContentStream(pdf, page).use { text ->
                text.beginText()
                text.setFont(font, 12f)
                text.newLineAtOffset(36f, box.height - 48f)
                chunk.forEach { text.showText(it); text.newLineAtOffset(0f, -14f) }
                text.endText()
            }
        }
        val ranges = doc.get("pageRanges")?.asString?.split(",")?.map { r -> r.split("-").map { it.trim().toInt() }.let { it.first()..it.last() } }
        if (ranges != null) {
            for (n in pdf.numberOfPages - first downTo 1) if (ranges.none { n in it }) pdf.removePage(first + n - 1)
        }
    }

    /** Loads a page with the given headers; one that cannot be loaded is a failed conversion. */
    private fun fetch(url: String, headers: JsonObject?): String = try {
        URL(url).openConnection().apply { headers?.entrySet()?.forEach { (k, v) -> setRequestProperty(k, v.asString) } }
            .getInputStream().use { it.readBytes().decodeToString() }
    } catch (e: Exception) {
        throw ApiFailure(500, "Could not load $url.")
    }
}

/** Starts the stand-in: `PORT KEY[:N]...`; prints its base url. */
fun main(args: Array<String>) {
    println(StandInApi(args[0].toInt(), args.drop(1)).start().baseUrl)
}
