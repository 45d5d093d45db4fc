// Stand-in for the site behind SiteSession (books.example): a small working server on this
// machine, built on the JDK's own HTTP server. It serves the app's requests from its data files
// (stubs/site/data) and keeps accounts and sessions in memory. start() points the app at it
// through the system property daltalio.site. Each part of the site registers its routes from its
// own file (AccountsApi.kt, ...).
package ru.daltalio.site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class SiteServer(val data: File = File("stubs/site/data")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = mutableListOf<Route>()
    val accounts = Accounts()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Reply)

    init {
        accountsApi(this)
        storiesApi(this)
        newsApi(this)
        libraryApi(this)
        catalogApi(this)
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
    }

    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Route(method, Regex(pattern), handler)
    }

    fun start(): SiteServer {
        server.start()
        System.setProperty("daltalio.site", url)
        return this
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("daltalio.site")
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val reply = try {
            val found = routes.firstNotNullOfOrNull { route ->
                route.pattern.matchEntire(path)?.takeIf { route.method == exchange.requestMethod }?.let { route to it }
            }
            if (found == null) error(404, "not_found", "Страница не найдена") else {
                val text = exchange.requestBody.readBytes().decodeToString()
                val body = if (text.isBlank()) JSONObject() else JSONObject(text)
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
                    .map { it.trim() }.firstOrNull { it.startsWith("sid=") }?.substringAfter('=')
                found.first.handler(Call(this, found.second, query, body, cookie, exchange.requestHeaders.getFirst("X-Request-Id")))
            }
        } catch (failure: Exception) {
            error(400, "bad_request", failure.message ?: "Некорректный запрос")
        }
        reply.cookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) exchange.responseBody.write(reply.bytes)
    }
}

/** One request: the path's groups, the query, the JSON body and the signed-in account. */
class Call(val site: SiteServer, val match: MatchResult, val query: Map<String, String>, val body: JSONObject, val sessionId: String?, val requestId: String?) {
    val account: Account? get() = sessionId?.let { site.accounts.bySession(it) }
}

class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8", val cookies: List<String> = emptyList())

fun json(data: Any, status: Int = 200, cookies: List<String> = emptyList()) =
    Reply(status, JSONObject().put("data", data).toString().toByteArray(), cookies = cookies)

fun error(status: Int, code: String, message: String) =
    Reply(status, JSONObject().put("error", code).put("message", message).toString().toByteArray())

fun html(text: String) = Reply(200, "<!doctype html><html><body>$text</body></html>".toByteArray(), "text/html; charset=utf-8")

fun newId(): String = UUID.randomUUID().toString()
