/*
 * Calendar tools over the system calendar provider. events() lists the instances between two ISO
 * instants (default: now to seven days ahead), recurring events expanded by the provider. add()
 * inserts one event into the first calendar the app may write, in the device's time zone. Each
 * checks its own calendar permission first and answers with err when it is off or an argument is
 * missing or not an ISO instant.
 */
package ai.fendetro.lumen

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import java.time.Instant
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object Cal {
    private const val HOUR = 3_600_000L

    private fun ok(d: Any): JSONObject = JSONObject().put("ok", true).put("data", d)

    private fun allowed(ctx: Context, perm: String) =
        ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    /** Epoch millis of an ISO instant; [dflt] when the key is absent or blank, null when unreadable. */
    private fun time(args: JSONObject, key: String, dflt: Long?): Long? {
        val s = args.optString(key).trim()
        if (s.isEmpty()) return dflt
        return try { Instant.parse(s).toEpochMilli() } catch (_: Exception) { null }
    }

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    /** Instances from `from` to `to`, by start time: id, title, start, end, where, allDay. */
    fun events(ctx: Context, args: JSONObject): JSONObject {
        if (!allowed(ctx, Manifest.permission.READ_CALENDAR)) return LumenAccess.err("calendar permission is off")
        val now = System.currentTimeMillis()
        val from = time(args, "from", now) ?: return LumenAccess.err("from is not an ISO time")
        val to = time(args, "to", from + 7 * 24 * HOUR) ?: return LumenAccess.err("to is not an ISO time")
        if (to <= from) return LumenAccess.err("to must be after from")
        // The span goes into the URI itself; the provider expands recurrences within it.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
            ContentUris.appendId(it, from)
            ContentUris.appendId(it, to)
        }.build()
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.ALL_DAY
        )
        val out = JSONArray()
        ctx.contentResolver.query(uri, projection, null, null, "${CalendarContract.Instances.BEGIN} ASC")?.use { c ->
            while (c.moveToNext()) {
                out.put(JSONObject()
                    .put("id", c.getLong(0))
                    .put("title", c.getString(1) ?: "")
                    .put("start", iso(c.getLong(2)))
                    .put("end", iso(c.getLong(3)))
                    .put("where", c.getString(4) ?: "")
                    .put("allDay", c.getInt(5) == 1))
            }
        }
        return ok(out)
    }

    /** Insert `title` from `start` to `end` (default one hour later) at `where`. */
    fun add(ctx: Context, args: JSONObject): JSONObject {
        if (!allowed(ctx, Manifest.permission.WRITE_CALENDAR)) return LumenAccess.err("calendar permission is off")
        val title = args.optString("title").trim()
        if (title.isEmpty()) return LumenAccess.err("title is required")
        if (args.optString("start").isBlank()) return LumenAccess.err("start is required")
        val start = time(args, "start", null) ?: return LumenAccess.err("start is not an ISO time")
        val end = time(args, "end", start + HOUR) ?: return LumenAccess.err("end is not an ISO time")
        if (end <= start) return LumenAccess.err("end must be after start")
        val where = args.optString("where").trim()
        val cr = ctx.contentResolver
        val calId = cr.query(CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            "${CalendarContract.Calendars._ID} ASC")?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
            ?: return LumenAccess.err("no calendar to write to")
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, end)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            if (where.isNotEmpty()) put(CalendarContract.Events.EVENT_LOCATION, where)
        }
        val row = cr.insert(CalendarContract.Events.CONTENT_URI, values) ?: return LumenAccess.err("the calendar refused the event")
        return ok(JSONObject().put("id", ContentUris.parseId(row)).put("title", title)
            .put("start", iso(start)).put("end", iso(end)).put("where", where))
    }
}
