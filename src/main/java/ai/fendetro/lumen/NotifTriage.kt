/*
 * Decides which notifications from user-listed quiet apps are held back, stores them in a capped
 * JSON-lines file in app storage, and summarizes them at configured times. Settings live as one
 * JSON string in shared preferences: config parses it with defaults, and handle merges partial
 * updates, saves them and re-arms the alarm. recordHeld and readHeld synchronize on the object so
 * the file's read-modify-write never interleaves with a read. scheduleNext arms one alarm for the
 * nearest digest time, and postDigest counts entries newer than the last digest timestamp and then
 * moves that timestamp forward.
 */
package ai.fendetro.lumen

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.io.File
import java.time.Instant
import java.time.ZonedDateTime
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object NotifTriage {
    private const val PREF_KEY = "triage"
    private const val LAST_DIGEST_KEY = "triageLastDigestAt"
    private const val ALARM_REQ = 4101
    /**
     * Caps both the lines kept in the file and the entries readHeld returns.
     */
    private const val MAX_HELD = 200
    /**
     * Accepts a one- or two-digit hour and exactly two minute digits, so "9:05" matches and "9:5"
     * does not; ranges are checked separately.
     */
    private val TIME_RE = Regex("^(\\d{1,2}):(\\d{2})$")

    data class Config(val vips: List<String>, val quiet: List<String>, val digestTimes: List<String>)

    private fun prefs(c: Context) = c.getSharedPreferences("lumen", Context.MODE_PRIVATE)
    private fun heldFile(c: Context) = File(c.filesDir, "notif-held.jsonl")

    fun config(ctx: Context): Config {
        val raw = prefs(ctx).getString(PREF_KEY, null)
        if (raw.isNullOrBlank()) return Config(emptyList(), emptyList(), listOf("12:30", "18:00"))
        return try {
            val o = JSONObject(raw)
            Config(stringList(o.optJSONArray("vips")), stringList(o.optJSONArray("quiet")),
                if (o.has("digestTimes")) parseTimes(o.optJSONArray("digestTimes")) else listOf("12:30", "18:00"))
        } catch (e: Exception) { Config(emptyList(), emptyList(), listOf("12:30", "18:00")) }
    }

    private fun stringList(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until a.length()) {
            val v = a.optString(i).trim()
            // Entries are trimmed, blanks dropped and duplicates removed, keeping first-seen
            // order.
            if (v.isNotEmpty() && !out.contains(v)) out.add(v)
        }
        return out
    }

    private fun parseTimes(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until a.length()) {
            val t = TIME_RE.matchEntire(a.optString(i).trim()) ?: continue
            val h = t.groupValues[1].toIntOrNull() ?: continue
            val m = t.groupValues[2].toIntOrNull() ?: continue
            if (h in 0..23 && m in 0..59) {
                // Zero-padding turns "9:05" into "09:05", so duplicates compare equal and a plain
                // string sort is chronological.
                val v = String.format(Locale.US, "%02d:%02d", h, m)
                if (!out.contains(v)) out.add(v)
            }
        }
        return out.sorted()
    }

    private fun Config.toJson() = JSONObject()
        .put("vips", JSONArray(vips)).put("quiet", JSONArray(quiet)).put("digestTimes", JSONArray(digestTimes))

    fun handle(ctx: Context, args: JSONObject): JSONObject {
        // Only keys present in "set" replace stored values; a present key whose value is not an
        // array clears that list.
        val set = args.optJSONObject("set")
        var cur = config(ctx)
        if (set != null) {
            cur = Config(
                vips = if (set.has("vips")) stringList(set.optJSONArray("vips")) else cur.vips,
                quiet = if (set.has("quiet")) stringList(set.optJSONArray("quiet")) else cur.quiet,
                digestTimes = if (set.has("digestTimes")) parseTimes(set.optJSONArray("digestTimes")) else cur.digestTimes)
            prefs(ctx).edit().putString(PREF_KEY, cur.toJson().toString()).apply()
            // Re-arms the alarm so it follows the new digest times; a call without "set" only
            // reads.
            scheduleNext(ctx)
        }
        return JSONObject().put("ok", true).put("data", cur.toJson())
    }

    /** True when a quiet-app notification isn't a VIP and should be held for digest. */
    fun shouldHold(ctx: Context, pkg: String, who: String, title: String): Boolean {
        val c = config(ctx)
        if (pkg !in c.quiet) return false
        // Matching is a case-insensitive substring test on sender or title, so the VIP "ann" also
        // matches "Joanna"; any match lets the notification through.
        return c.vips.none { v -> v.isNotBlank() && (who.contains(v, true) || title.contains(v, true)) }
    }

    /**
     * Shares the object's lock with readHeld.
     */
    @Synchronized
    fun recordHeld(ctx: Context, p: NotifHygiene.Parsed) {
        val f = heldFile(ctx)
        val entry = JSONObject().put("app", p.app).put("appLabel", p.appLabel)
            .put("who", p.who.take(120)).put("text", p.redactedText.take(200))
            .put("at", Instant.ofEpochMilli(p.postTime).toString())
        try {
            // Each append rewrites the whole file; with 200 lines already present, the new entry
            // pushes out the oldest.
            val lines = if (f.exists()) f.readLines().filter { it.isNotBlank() }.toMutableList() else mutableListOf()
            lines.add(entry.toString())
            (if (lines.size > MAX_HELD) lines.takeLast(MAX_HELD) else lines).joinToString("\n", postfix = "\n")
                .let { f.writeText(it) }
        } catch (_: Exception) { }
    }

    @Synchronized
    fun readHeld(ctx: Context): JSONArray {
        val out = JSONArray()
        val f = heldFile(ctx)
        if (!f.exists()) return out
        val lines = try { f.readLines() } catch (_: Exception) { return out }
        // Walks from the end so the newest entries come first.
        for (line in lines.asReversed()) {
            if (out.length() >= MAX_HELD) break
            val o = try { JSONObject(line) } catch (_: Exception) { continue }
            out.put(o)
        }
        return out
    }

    fun digest(ctx: Context): JSONObject {
        val held = readHeld(ctx)
        // Passes a 12-hour window in milliseconds and a limit of 40.
        val recent = Triggers.recentNonHeld(ctx, 12 * 60 * 60 * 1000L, 40)
        return JSONObject().put("ok", true).put("data", JSONObject().put("held", held).put("recent", recent))
    }

    fun scheduleNext(ctx: Context) {
        val app = ctx.applicationContext
        val am = app.getSystemService(AlarmManager::class.java) ?: return
        // The fixed request code and intent give the same PendingIntent each time, so a new alarm
        // replaces the old one and cancel reaches it.
        val pi = PendingIntent.getBroadcast(app, ALARM_REQ, Intent(app, DigestReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val times = config(app).digestTimes
        if (times.isEmpty()) { am.cancel(pi); return }
        val now = ZonedDateTime.now()
        var next: ZonedDateTime? = null
        for (t in times) {
            val m = TIME_RE.matchEntire(t) ?: continue
            var trig = now.withHour(m.groupValues[1].toInt()).withMinute(m.groupValues[2].toInt())
                .withSecond(0).withNano(0)
            // Any time not more than 30 seconds ahead rolls to tomorrow. At 12:29:45, 12:30 is not
            // after 12:30:15, so it becomes 12:30 the next day.
            if (!trig.isAfter(now.plusSeconds(30))) trig = trig.plusDays(1)
            // Only the earliest upcoming time is armed; later times are reached through the next
            // call.
            if (next == null || trig.isBefore(next)) next = trig
        }
        next?.let {
            val at = it.toInstant().toEpochMilli()
            // If the idle-allowed alarm throws, a plain set is tried, and a second failure leaves
            // no alarm.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
            catch (_: Exception) { try { am.set(AlarmManager.RTC_WAKEUP, at, pi) } catch (_: Exception) { } }
        }
    }

    /** Posts one digest notification counting, per app, the notifications held since the last digest. */
    fun postDigest(ctx: Context) {
        val held = readHeld(ctx)
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        // The first digest looks back 24 hours.
        val since = p.getLong(LAST_DIGEST_KEY, now - 24 * 60 * 60 * 1000L)
        // Saved before counting, so the next digest starts from now even when nothing is posted.
        p.edit().putLong(LAST_DIGEST_KEY, now).apply()
        var total = 0
        val byApp = LinkedHashMap<String, Int>()
        for (i in 0 until held.length()) {
            val o = held.optJSONObject(i) ?: continue
            // Unparseable timestamps become 0 and always fall before since.
            val atMs = try { Instant.parse(o.optString("at")).toEpochMilli() } catch (_: Exception) { 0L }
            if (atMs <= since) continue
            total++
            val label = o.optString("appLabel").ifEmpty { o.optString("app") }
            byApp[label] = (byApp[label] ?: 0) + 1
        }
        // No notification is posted when nothing new was held.
        if (total == 0) return
        // Lists the top five apps by count, such as "Chat 7, Mail 3", while total still counts
        // every app.
        val parts = byApp.entries.sortedByDescending { it.value }.take(5).joinToString(", ") { "${it.key} ${it.value}" }
        Triggers.notify(ctx, "Notification digest", "$total held: $parts", "ask:What did I miss?")
    }
}
