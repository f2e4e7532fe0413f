// Replacement for the sensor server behind WatchDataCloudUploader's UPLOAD_ENDPOINT, which cannot
// be had here. It takes POST /api/watch/sensor-data of one reading as the uploader sends it: 401
// without Authorization or X-Tenant-ID, 400 when a required field is missing, else it keeps the
// reading, prints it and answers 201.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object SensorServerReplacement {
    private val REQUIRED_FIELDS = listOf("watch_device_id", "timestamp", "sensor_type", "sensor_name", "values")

    /** Readings kept so far, each with the tenant that sent it. */
    val readings = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    /** Starts the server on a free loopback port and returns the endpoint's URL. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/watch/sensor-data") { exchange ->
            val tenant = exchange.requestHeaders.getFirst("X-Tenant-ID")
            val reading = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
            val status = when {
                exchange.requestMethod != "POST" -> 405
                exchange.requestHeaders.getFirst("Authorization").isNullOrBlank() || tenant.isNullOrBlank() -> 401
                reading == null || REQUIRED_FIELDS.any { !reading.has(it) } -> 400
                else -> {
                    readings.add(tenant to reading)
                    println("sensor server: tenant $tenant stored $reading")
                    201
                }
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        return "http://${server.address.hostString}:${server.address.port}/api/watch/sensor-data"
    }
}
