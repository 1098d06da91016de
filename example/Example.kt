package example

import io.lorderel.client.Client

/** Converts a small HTML page to PDF through the API at `args[0]` and saves it to `args[1]`. */
fun main(args: Array<String>) {
    val client = Client("demo-key")
    Client.baseUrl = args[0]
    client.convertHTML("<h1>Hello</h1><p>A small page, turned into PDF.</p>").saveTo(args[1])
    println("${args[1]}: ${java.io.File(args[1]).length()} bytes")
}
