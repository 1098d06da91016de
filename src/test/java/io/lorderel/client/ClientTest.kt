/*
 * Runs each public conversion entry point of Client against a local API server that is started
 * once for the whole class. It then reads the returned PDFs back with PDFBox to check their text,
 * page size, page count and encryption. Client.baseUrl is a shared static, so start must set it
 * before any test converts. The test that points it at an unknown path puts it back in a finally
 * block, so later tests still reach the server. Refused requests are checked by both exception
 * type and message.
 */
package io.lorderel.client

import com.sun.net.httpserver.HttpServer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.StandInApi
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.time.OffsetDateTime

/** The library's conversions, through [Client] against the stand-in API. */
class ClientTest {
    companion object {
        /**
         * Port 0 lets the server choose a free port. The server reads "spent-key:0" as a quota of
         * zero conversions, so any conversion with that key gets status 402. "test-key" has no
         * number, so it has no limit.
         */
        private val api = StandInApi(0, listOf("test-key", "spent-key:0"))

        @JvmStatic
        @BeforeAll
        fun start() {
            api.start()
            // Every Client used here, including those made inside tests, reads this static, so it
            // must be set before the first test.
            Client.baseUrl = api.baseUrl
        }

        @JvmStatic
        @AfterAll
        fun stop() = api.stop()
    }

    private val client = Client("test-key")

    private fun text(pdf: ByteArray, password: String = "") = Loader.loadPDF(pdf, password).use { PDFTextStripper().getText(it) }

    @Test
    fun htmlToPdfIsSaved(@TempDir dir: File) {
        val file = File(dir, "page.pdf")
        client.convertHTML("<h1>Hello</h1><p>world</p>").saveTo(file.path)
        // The server turns each tag into a space and joins the words on one line, so the heading
        // and paragraph come back as "Hello world"; trim drops the line break the text stripper
        // adds.
        assertEquals("Hello world", text(file.readBytes()).trim())
    }

    @Test
    fun urlToPdfSendsHeaders() {
        // A second server on a free port plays the page to convert. It answers 200 only when
        // X-Token is "secret" and 403 otherwise, so the expected text appears only if the header
        // reached the page load.
        val page = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        page.createContext("/") {
            val ok = it.requestHeaders.getFirst("X-Token") == "secret"
            val body = "<p>Members only</p>".toByteArray()
            it.sendResponseHeaders(if (ok) 200 else 403, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        page.start()
        try {
            val params = ConversionParameters().apply { withHeaders(mapOf("X-Token" to "secret")) }
            val result = client.convertURL("http://localhost:${page.address.port}/", params)
            assertEquals("Members only", text(result.bytes).trim())
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails.
            page.stop(0)
        }
    }

    @Test
    fun byteArrayTurnsCdnAndStorageOff() {
        // The server returns raw PDF bytes only when a request has no storage and cdn is not true.
        // Parsing the result as a PDF therefore shows that convertToByteArray did not pass both
        // settings on as given, or downloaded the file itself.
        val params = ConversionParameters(html = "<p>bytes</p>", cdn = true, storage = StorageParameter("local"))
        assertEquals("bytes", text(client.convertToByteArray(params)).trim())
    }

    @Test
    fun hostedConversionIsDownloadedOnce() {
        val conversion = client.convertUsingCDN(ConversionParameters(html = "<p>hosted</p>"))
        assertEquals("succeeded", conversion.status)
        assertTrue(!conversion.finishedAt.isBefore(conversion.initializedAt))
        // The server sets expiry to one day after the conversion started, so comparing with now
        // plus 23 hours leaves an hour of slack.
        assertTrue(conversion.result.expiresAt!!.isAfter(OffsetDateTime.now().plusHours(23)))
        assertTrue(!conversion.result.runtime.isNegative)
        // Letter is the server's default format, and its 612 by 792 point box is rounded to whole
        // numbers.
        assertEquals(612, conversion.result.width)
        assertEquals(792, conversion.result.height)
        val pdf = conversion.download()
        assertEquals(conversion.result.size, pdf.size)
        // Same instance, not just equal content: the downloaded array is kept in bytes rather than
        // fetched again.
        assertSame(pdf, conversion.bytes)
        assertEquals("hosted", text(pdf).trim())
    }

    @Test
    fun storedConversionIsServedFromItsPath(@TempDir dir: File) {
        // "local" is the only disk the server accepts. The path becomes the file name under
        // "local/", which is why the URL ends with it and expiresAt is absent.
        val conversion = client.convertUsingStorage(ConversionParameters(html = "<p>stored</p>")) {
            disk = "local"
            path = "reports/stored.pdf"
        }
        assertTrue(conversion.result.url.endsWith("/reports/stored.pdf"))
        assertNull(conversion.result.expiresAt)
        val file = File(dir, "stored.pdf")
        conversion.saveTo(file.path)
        assertEquals("stored", text(file.readBytes()).trim())
    }

    @Test
    fun failedConversionIsNotDownloaded() {
        val hosted = client.convertUsingCDN(ConversionParameters(html = "<p>x</p>"))
        // This copies a real hosted result with a URL the server would still serve, and changes
        // only the status. A throw therefore does not come from a missing file.
        val failed = Conversion(hosted.initializedAt, hosted.finishedAt, "failed", "error", hosted.result)
        assertThrows(Exception::class.java) { failed.download() }
    }

    @Test
    fun mergeKeepsDocumentOrderAndPassword() {
        // The server renders documents in list order into one PDF, each starting on a new page, so
        // the text reads "first" then "second" on separate lines.
        val params = MergeParameters(userPassword = "open").apply {
            addDocument { it.html = "<p>first</p>" }
            addDocuments(ConversionParameters(html = "<p>second</p>"))
        }
        val pdf = client.convertToByteArray(params)
        // Loading without a password must fail, which shows that userPassword reached the merge
        // request.
        assertThrows(InvalidPasswordException::class.java) { Loader.loadPDF(pdf) }
        assertEquals(listOf("first", "second"), text(pdf, "open").trim().lines())
    }

    @Test
    fun pageOptionsShapeThePdf() {
        // 3000 words fill more than two pages. In landscape A4 the server fits (595.28 - 72) / 14
        // = 37 lines per page and wraps at the page width minus 72 points.
        val long = (1..3000).joinToString(" ") { "w$it" }
        val a4 = ConversionParameters(format = PaperFormat.A4, landscape = true)
        val pages = Loader.loadPDF(client.convertHTML(long, a4).bytes).use { pdf ->
            assertEquals(PDRectangle.A4.height, pdf.getPage(0).mediaBox.width)
            assertEquals(PDRectangle.A4.width, pdf.getPage(0).mediaBox.height)
            assertTrue(pdf.numberOfPages > 2)
            // Text of page 2 alone, kept to compare with the ranged conversion below.
            PDFTextStripper().apply { startPage = 2; endPage = 2 }.getText(pdf)
        }
        // After rendering, the server removes every page outside the ranges. "2" leaves one page
        // that must carry the same text as page 2 above.
        val ranged = ConversionParameters(format = PaperFormat.A4, landscape = true).apply { addPageRange("2") }
        Loader.loadPDF(client.convertHTML(long, ranged).bytes).use { pdf ->
            assertEquals(1, pdf.numberOfPages)
            assertEquals(pages, PDFTextStripper().getText(pdf))
        }
        val secured = ConversionParameters().apply { secure("owner", "user") }
        assertThrows(InvalidPasswordException::class.java) { Loader.loadPDF(client.convertHTML("<p>x</p>", secured).bytes) }
    }

    /**
     * Returns nothing useful; it only checks the type and that the message carries the server's
     * error text.
     */
    private fun <T : RequestException> assertRefused(type: Class<T>, message: String, call: () -> Unit) =
        assertEquals(message, assertThrows(type, call).message)

    @Test
    fun refusedRequestsRaiseTypedExceptions() {
        val page = ConversionParameters(html = "<p>x</p>")
        // The JDK drops a 401's body (see Client.getApiErrors), so the message is the default one.
        assertRefused(UnauthorizedException::class.java, "Unauthorized.") { Client("unknown").convert(page) }
        assertRefused(BadRequestException::class.java, "Give exactly one of html and url.") { client.convert(ConversionParameters()) }
        assertRefused(BadRequestException::class.java, "No documents to merge.") { client.convert(MergeParameters()) }
        assertRefused(QuotaException::class.java, "Conversion quota exceeded.") { Client("spent-key").convert(page) }
        assertRefused(ForbiddenActionException::class.java, "Storage disk 's3' is not allowed.") {
            client.convertUsingStorage(page) { disk = "s3" }
        }
        // Nothing is expected to listen on port 1. The server turns the failed load into status
        // 500, which must surface as ConversionException.
        assertRefused(ConversionException::class.java, "Could not load http://localhost:1/.") { client.convertURL("http://localhost:1/") }
        Client.baseUrl = "${api.baseUrl}/unknown"
        try {
            // assertThrows also accepts subclasses, so this checks the message and that the
            // exception is some RequestException.
            assertRefused(RequestException::class.java, "Not found.") { client.convert(page) }
        } finally {
            // Restored so later tests, which share the static, reach the server again.
            Client.baseUrl = api.baseUrl
        }
    }

    @Test
    fun optionsReachTheRequestAsToMapWritesThem() {
        val params = ConversionParameters(emulateMedia = Media.Print, delay = Duration.ofMillis(1500)).apply {
            setPaperWidthInch(8.5f)
            setMarginTopPixel(10f)
            waitUntilDOM()
            addPageRange("1-2")
            addPageRange("5")
        }
        // For example, 1500 ms becomes 1500L under delay. The float 8.5 becomes "8.5in" and 10
        // becomes "10.0px". Two ranges are joined as "1-2,5", and an unset html is left out of the
        // map.
        val map = params.toMap()
        assertEquals(1500L, map["delay"])
        assertEquals("8.5in", map["paperWidth"])
        assertEquals("10.0px", map["marginTop"])
        assertEquals("dom", map["waitUntil"])
        assertEquals("print", map["emulateMedia"])
        assertEquals("1-2,5", map["pageRanges"])
        assertTrue("html" !in map)
    }
}
