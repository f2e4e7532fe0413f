// Stand-in for the chat backend, a language-model service that no package can stand for. It runs
// on this machine only and answers POST /api/chat ({"message": ...}) with {"response": ...}: a
// plain reply made from the patterns and frequencies named in the message. No message gives 400.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

object ChatBackendStandIn {

    /** Starts the server on a free loopback port and returns its base URL. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/chat") { exchange ->
            val message = runCatching {
                JSONObject(exchange.requestBody.readBytes().decodeToString()).optString("message")
            }.getOrDefault("")
            val (status, body) = if (exchange.requestMethod != "POST" || message.isBlank()) {
                400 to JSONObject().put("error", "message required")
            } else {
                200 to JSONObject().put("response", reply(message))
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return "http://${server.address.hostString}:${server.address.port}"
    }

    private fun reply(message: String): String {
        val facts = message.lines().associate { it.substringBefore(": ") to it.substringAfter(": ", "") }
        val patterns = facts["Patterns"]?.takeIf { it != "none" } ?: "no clear pattern"
        val frequencies = facts["Dominant frequencies"]?.takeIf { it != "none" } ?: "no dominant frequency"
        return "The recording shows $patterns. Its energy lies at $frequencies."
    }
}
