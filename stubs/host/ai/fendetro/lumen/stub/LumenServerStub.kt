/*
 * STAND-IN, not the real service: one small HTTP server in place of the two servers the app talks
 * to and a run cannot reach, the telemetry collector (https://collector.example/telemetry) and the
 * Lumen server (https://lumen.example). Written from the app's own calls (Telemetry.flush,
 * Moments.flush, Triggers' rule fetch), it listens on 127.0.0.1 on a free port (or the one given)
 * and keeps what it receives in memory, and also in <dir>/telemetry.jsonl and <dir>/moments.jsonl
 * when it is given a directory. The app is pointed at it with the JVM properties
 * lumen.telemetry=<baseUrl>/telemetry and lumen.server=<baseUrl>.
 *   POST /telemetry  keeps the batch and answers 200; while telemetryDown it keeps the batch in
 *                    dropped instead and closes the connection unanswered (a failed delivery).
 *   POST /moments    keeps the entry and answers 200 when the Cookie header carries `session`,
 *                    else 401 (and keeps nothing).
 *   GET  /triggers   answers `rules` (a JSON array), counting the fetches.
 * main(port, dir, rulesFile) starts it and prints the base URL.
 */
package ai.fendetro.lumen.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class LumenServerStub(private val port: Int = 0, private val dir: File? = null) {
    /** The cookie ("name=value") a moment must carry to be accepted. */
    @Volatile var session = "sid=lumen-stub"
    /** The trigger rules served, as a JSON array. */
    @Volatile var rules = "[]"
    @Volatile var telemetryDown = false

    /** Bodies received, oldest first. */
    val telemetry = CopyOnWriteArrayList<String>()
    val dropped = CopyOnWriteArrayList<String>()
    val moments = CopyOnWriteArrayList<String>()
    val triggerFetches = AtomicInteger()

    private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): LumenServerStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/telemetry") { ex ->
            val body = read(ex)
            if (telemetryDown) { dropped.add(body); ex.close() } else { keep(telemetry, "telemetry", body); reply(ex, 200, "") }
        }
        s.createContext("/moments") { ex ->
            val body = read(ex)
            val cookie = ex.requestHeaders.getFirst("Cookie").orEmpty()
            if (cookie.split(";").any { it.trim() == session }) { keep(moments, "moments", body); reply(ex, 200, "") }
            else reply(ex, 401, "")
        }
        s.createContext("/triggers") { ex -> triggerFetches.incrementAndGet(); reply(ex, 200, rules) }
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0); server = null }

    private fun read(ex: HttpExchange) = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

    private fun keep(list: MutableList<String>, name: String, body: String) {
        list.add(body)
        dir?.let { File(it, "$name.jsonl").appendText(body.replace("\n", " ") + "\n") }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }
}

/** Arguments, all optional: port (0 = free), directory for what it receives, file of trigger rules. */
fun main(args: Array<String>) {
    val stub = LumenServerStub(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.let { File(it).apply { mkdirs() } })
    args.getOrNull(2)?.let { stub.rules = File(it).readText() }
    stub.start()
    println("LumenServerStub at ${stub.baseUrl} (session cookie ${stub.session})")
    println("-Dlumen.telemetry=${stub.baseUrl}/telemetry -Dlumen.server=${stub.baseUrl}")
}
