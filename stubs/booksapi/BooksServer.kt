// Replacement for the Google Books volumes API, a server that can't be reached here. It answers
// GET /books/v1/volumes?q=..&maxResults=..&langRestrict=.. on 127.0.0.1, at a free port, from the
// catalog file beside it: every word of q must stand in a book's title or authors, or q is one of
// its ISBNs. With no match the response has no "items", as the API's has none.
package booksapi

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer

class BooksServer(catalog: File = File("stubs/booksapi/catalog.json")) {

    private val gson = Gson()
    private val volumes = gson.fromJson(catalog.readText(), JsonArray::class.java).map { it.asJsonObject }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL to give the app's livooks.booksUrl setting. */
    val url get() = "http://127.0.0.1:${server.address.port}/books/v1/volumes"

    init {
        server.createContext("/books/v1/volumes") { exchange ->
            val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val found = search(params["q"].orEmpty(), params["langRestrict"])
                .take(params["maxResults"]?.toIntOrNull() ?: 10)
            val body = JsonObject()
            body.addProperty("kind", "books#volumes")
            body.addProperty("totalItems", found.size)
            if (found.isNotEmpty()) body.add("items", JsonArray().apply { found.forEach(::add) })
            val bytes = gson.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun search(query: String, language: String?): List<JsonObject> {
        val words = fold(query).split(' ').filter { it.isNotBlank() }
        val isbn = query.trim().removePrefix("isbn:").replace("-", "")
        return volumes.filter { volume ->
            val info = volume.getAsJsonObject("volumeInfo")
            val text = fold(info.get("title").asString + " " + info.getAsJsonArray("authors").joinToString(" ") { it.asString })
            (language == null || info.get("language").asString == language) &&
                (info.getAsJsonArray("industryIdentifiers").any { it.asJsonObject.get("identifier").asString == isbn } ||
                    words.isNotEmpty() && words.all { it in text })
        }
    }

    private fun fold(text: String) =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
}
