// Stand-in for the speed-test server IcySpeedTester measures against (the real one cannot be
// reached here). A plain JDK HttpServer on 127.0.0.1 with an ephemeral port: GET __down?bytes=N
// streams N bytes, POST __up reads the whole body and answers with the byte count it received.
// It keeps the totals it moved so a run can compare them with what the app reports.
package stubs.speedtest

import android.content.Context
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class SpeedTestStandInServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Bytes sent by __down and received by __up since start. */
    val bytesServed = AtomicLong()
    val bytesReceived = AtomicLong()

    /** http://127.0.0.1:<port>/ once started; the value for the speed_test_base_url setting. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): SpeedTestStandInServer {
        server.createContext("/__down") { exchange ->
            val requested = exchange.requestURI.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("bytes=") }?.substringAfter('=')?.toLongOrNull()
            if (exchange.requestMethod != "GET" || requested == null || requested < 0) {
                exchange.sendResponseHeaders(400, -1)
                exchange.close()
                return@createContext
            }
            exchange.responseHeaders.add("Content-Type", "application/octet-stream")
            exchange.sendResponseHeaders(200, if (requested == 0L) -1 else requested)
            val chunk = ByteArray(64 * 1024) { (it * 7).toByte() }
            // The client may stop reading early (its time cap); a broken pipe then ends the answer.
            runCatching {
                exchange.responseBody.use { out ->
                    var left = requested
                    while (left > 0) {
                        val n = minOf(left, chunk.size.toLong()).toInt()
                        out.write(chunk, 0, n)
                        left -= n
                        bytesServed.addAndGet(n.toLong())
                    }
                }
            }
            exchange.close()
        }
        server.createContext("/__up") { exchange ->
            if (exchange.requestMethod != "POST") {
                exchange.sendResponseHeaders(405, -1)
                exchange.close()
                return@createContext
            }
            val buffer = ByteArray(64 * 1024)
            var received = 0L
            exchange.requestBody.use { input ->
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    received += n
                }
            }
            bytesReceived.addAndGet(received)
            val body = """{"received":$received}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    companion object {
        /** Starts the stand-in and points the app's speed test at it (setting speed_test_base_url). */
        fun startForApp(context: Context): SpeedTestStandInServer {
            val server = SpeedTestStandInServer().start()
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext).edit()
                .putString("speed_test_base_url", server.baseUrl)
                .commit()
            return server
        }
    }
}
