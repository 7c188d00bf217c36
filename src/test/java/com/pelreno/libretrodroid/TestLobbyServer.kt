/*
 * Serves fixed answers over the JDK's built-in HTTP server, so lobby client tests can check
 * exactly what was sent.
 */
package com.pelreno.libretrodroid

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

/** A lobby server on 127.0.0.1 that answers [code] and [body] and keeps each request's method, path and body. */
class TestLobbyServer : AutoCloseable {
    /**
     * Volatile because the test thread sets code and body while the server's handler thread reads
     * them.
     */
    @Volatile var code = 200

    @Volatile var body = ""
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val server =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                requests += "${exchange.requestMethod} ${exchange.requestURI.path} ${exchange.requestBody.readBytes().decodeToString()}"
                val bytes = body.toByteArray()
                // A length of -1 tells HttpServer to send no body; a GET's empty body leaves a
                // trailing space in the recorded request.
                exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }

    val url get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
