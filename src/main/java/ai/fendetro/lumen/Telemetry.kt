/*
 * Collects log events in a bounded in-memory queue and posts them as JSON batches from one daemon
 * thread. init must run first: it fixes the install id and version, recovers a crash saved by the
 * previous process, hooks the default uncaught-exception handler and starts periodic flushing.
 * info, warn and error only enqueue, error also requesting an immediate flush; every failure is
 * swallowed.
 */
package ai.fendetro.lumen

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// ── Telemetry client ─────────────────────────────────────────────────
// Tiny, dependency-free. Batches events and ships them to the telemetry
// endpoint. Uncaught crashes are persisted to disk first so they survive
// the process dying and are reported on the next launch. Everything is
// best-effort.

object Telemetry {
    private const val ENDPOINT = "https://collector.example/telemetry"
    private val queue = mutableListOf<JSONObject>()
    private lateinit var crashFile: File
    @Volatile
    private var started = false
    private var install = "unknown"
    private var version = "?"

    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "lumen-telemetry").apply { isDaemon = true }
    }

    @Synchronized
    fun init(context: Context) {
        // started turns repeat calls into no-ops, so the handler and schedule are installed once
        // per process.
        if (started) return
        started = true

        val prefs = context.getSharedPreferences("lumen", Context.MODE_PRIVATE)
        // The ten-character id is written only when none is stored, so it stays the same across
        // launches.
        install = prefs.getString("install", null) ?: UUID.randomUUID().toString().take(10)
            .also { prefs.edit().putString("install", it).apply() }
        version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (_: Exception) { "?" }

        crashFile = File(context.filesDir, "last-crash.json")
        if (crashFile.exists()) {
            try { add(JSONObject(crashFile.readText())) } catch (_: Exception) {}
            // The file is deleted even when its contents fail to parse, so it is not retried on
            // every launch.
            crashFile.delete()
        }

        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val ev = event("error", "crash", "${error.javaClass.name}: ${error.message}",
                    JSONObject().put("thread", thread.name).put("stack", error.stackTraceToString().take(3000)))
                // The crash goes to disk rather than the queue, which dies with the process; the
                // previous handler still runs afterwards.
                crashFile.writeText(ev.toString())   // synchronous: process is dying
            } catch (_: Exception) {}
            prev?.uncaughtException(thread, error)
        }

        // The first flush comes after 5 seconds, then 10 seconds after each one finishes.
        worker.scheduleWithFixedDelay({ flush() }, 5, 10, TimeUnit.SECONDS)
        info("start", "app started")
    }

    private fun event(level: String, kind: String, msg: String, data: JSONObject? = null): JSONObject =
        JSONObject().put("t", Instant.now().toString()).put("level", level).put("kind", kind).put("msg", msg.take(1500))
            .also { if (data != null) it.put("data", data) }

    /**
     * Past 60 events the oldest is dropped, so the queue never exceeds 60.
     */
    private fun add(e: JSONObject) { synchronized(queue) { queue.add(e); if (queue.size > 60) queue.removeAt(0) } }
    fun info(kind: String, msg: String, data: JSONObject? = null) = add(event("info", kind, msg, data))
    fun warn(kind: String, msg: String, data: JSONObject? = null) = add(event("warn", kind, msg, data))
    fun error(kind: String, msg: String, data: JSONObject? = null) { add(event("error", kind, msg, data)); worker.execute { flush() } }

    private fun flush() {
        val batch: List<JSONObject>
        synchronized(queue) {
            if (queue.isEmpty()) return
            // Copying and clearing under the lock lets the network call run without blocking
            // callers of add.
            batch = ArrayList(queue)
            queue.clear()
        }
        val body = JSONObject()
            .put("install", install).put("app", "android").put("version", version)
            .put("os", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("events", JSONArray(batch))
        // On any exception the newest 30 events of the batch return to the front of the queue,
        // ahead of events added meanwhile.
        var c: HttpURLConnection? = null
        try {
            c = URL(System.getProperty("lumen.telemetry", ENDPOINT)).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.connectTimeout = 8000; c.readTimeout = 8000
            c.doOutput = true
            c.setRequestProperty("content-type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading responseCode waits for the reply; any status counts as delivered, only an
            // exception requeues.
            c.responseCode   // force completion
        } catch (_: Exception) {
            // Network down — requeue so we try again next flush.
            synchronized(queue) { queue.addAll(0, batch.takeLast(30)) }
        } finally { c?.disconnect() }
    }
}
