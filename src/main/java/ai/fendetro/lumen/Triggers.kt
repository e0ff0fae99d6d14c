/*
 * Logs every notification that passes the noise filter and checks it against the trigger rules of
 * the Lumen server. posted appends to a capped JSON-lines file in app storage, then hands the rule
 * check to one background thread, since the listener calls it on the main thread. The rules are a
 * JSON array fetched from <server>/triggers with the session cookie Moments uses, once, and cached
 * until forget; a fetch that fails is tried again with the next notification. Each rule that
 * matches is noted as the moment "trigger:<id>". recentNonHeld and search read the log newest first;
 * notify posts the app's own notification, whose tap opens a deep link. The log file's
 * read-modify-write and its reads lock on the object.
 */
package ai.fendetro.lumen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.service.notification.StatusBarNotification
import android.webkit.CookieManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object Triggers {
    /** Lines kept in the log; the oldest go first. */
    private const val MAX_LOG = 500
    private const val CHANNEL = "lumen"

    private fun logFile(c: Context) = File(c.filesDir, "notif-log.jsonl")

    /** null until a fetch succeeds, and again after forget. */
    @Volatile
    private var rules: JSONArray? = null

    /** One thread, so rule checks run in posting order and only one fetch is under way at a time. */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lumen-triggers").apply { isDaemon = true }
    }

    /**
     * The entry carries key, app, appLabel, who, title, text (both redacted), at (ISO) and held.
     */
    fun posted(ctx: Context, sbn: StatusBarNotification, p: NotifHygiene.Parsed, held: Boolean) {
        val entry = JSONObject().put("key", sbn.key).put("app", p.app).put("appLabel", p.appLabel)
            .put("who", p.who.take(120)).put("title", p.redactedTitle.take(200))
            .put("text", p.redactedText.take(500))
            .put("at", Instant.ofEpochMilli(p.postTime).toString()).put("held", held)
        append(ctx, entry)
        val app = ctx.applicationContext
        worker.execute { check(app, p) }
    }

    @Synchronized
    private fun append(ctx: Context, entry: JSONObject) {
        val f = logFile(ctx)
        try {
            val lines = if (f.exists()) f.readLines().filter { it.isNotBlank() }.toMutableList() else mutableListOf()
            lines.add(entry.toString())
            (if (lines.size > MAX_LOG) lines.takeLast(MAX_LOG) else lines).joinToString("\n", postfix = "\n")
                .let { f.writeText(it) }
        } catch (_: Exception) { }
    }

    /**
     * A rule names its `id` and any of `app` (package or label), `who` and `text`; each one given
     * must occur in the notification, ignoring case. A rule with no condition matches every one.
     */
    private fun check(ctx: Context, p: NotifHygiene.Parsed) {
        val rs = rules ?: fetch()?.also { rules = it } ?: return
        for (i in 0 until rs.length()) {
            val r = rs.optJSONObject(i) ?: continue
            val id = r.optString("id")
            if (id.isEmpty()) continue
            fun has(field: String, vararg values: String): Boolean {
                val want = r.optString(field)
                return want.isEmpty() || values.any { it.contains(want, ignoreCase = true) }
            }
            if (has("app", p.app, p.appLabel) && has("who", p.who) && has("text", p.rawText)) {
                Moments.note(ctx, "trigger:$id")
            }
        }
    }

    /** The rules array, or null when the server cannot be reached or answers anything but 200. */
    private fun fetch(): JSONArray? = try {
        val base = Moments.server()
        val cookie = try { CookieManager.getInstance().getCookie(base) ?: "" } catch (_: Exception) { "" }
        val c = URL("$base/triggers").openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000
        if (cookie.isNotEmpty()) c.setRequestProperty("cookie", cookie)
        try {
            if (c.responseCode == 200) JSONArray(c.inputStream.bufferedReader().use { it.readText() }) else null
        } finally { c.disconnect() }
    } catch (_: Exception) { null }

    /** Drops the cached rules, so the next notification fetches them again. */
    fun forget() { rules = null }

    /** Entries not held, posted within the last windowMs, newest first. */
    fun recentNonHeld(ctx: Context, windowMs: Long, limit: Int): JSONArray {
        val since = System.currentTimeMillis() - windowMs
        return read(ctx, limit) { o ->
            !o.optBoolean("held") &&
                (try { Instant.parse(o.optString("at")).toEpochMilli() } catch (_: Exception) { 0L }) >= since
        }
    }

    /** Entries whose app, label, sender, title and text together hold every word, ignoring case. */
    fun search(ctx: Context, words: List<String>, limit: Int): JSONArray = read(ctx, limit) { o ->
        val hay = listOf("app", "appLabel", "who", "title", "text").joinToString(" ") { o.optString(it) }
            .lowercase(Locale.ROOT)
        words.all { hay.contains(it.lowercase(Locale.ROOT)) }
    }

    /** Walks the log from the end; items carry "app" (label), "who", "text" and "at". */
    @Synchronized
    private fun read(ctx: Context, limit: Int, keep: (JSONObject) -> Boolean): JSONArray {
        val out = JSONArray()
        val f = logFile(ctx)
        if (!f.exists()) return out
        val lines = try { f.readLines() } catch (_: Exception) { return out }
        for (line in lines.asReversed()) {
            if (out.length() >= limit) break
            val o = try { JSONObject(line) } catch (_: Exception) { continue }
            if (!keep(o)) continue
            out.put(JSONObject().put("app", o.optString("appLabel").ifEmpty { o.optString("app") })
                .put("who", o.optString("who")).put("text", o.optString("text")).put("at", o.optString("at")))
        }
        return out
    }

    /**
     * Posts one notification; the id comes from the title, so a new digest replaces the last one.
     * An empty open makes the tap start MainActivity plainly.
     */
    fun notify(ctx: Context, title: String, text: String, open: String) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Lumen", NotificationManager.IMPORTANCE_DEFAULT))
            val id = "notify:$title".hashCode()
            val pi = if (open.isNotEmpty()) NotifHygiene.openIntent(ctx, open, id)
            else PendingIntent.getActivity(ctx, id,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            nm.notify(id, n)
        } catch (_: Exception) {
            // best-effort, like every notification the app posts
        }
    }
}
