/*
 * Holds the notifications seen in this process in memory, newest first and capped at MAX, for
 * callers that want what was said recently (CallCard). replace rebuilds it from the notifications
 * showing, leaving out the app's own and noise; add records one posted notification, a repeated key
 * replacing its earlier entry; recent lists them with the redacted text. Nothing is written to
 * storage, so the store starts empty in each process until the listener connects.
 */
package ai.fendetro.lumen

import android.content.Context
import android.service.notification.StatusBarNotification
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object NotificationStore {
    private const val MAX = 200

    private class Entry(val key: String, val app: String, val title: String, val text: String, val time: Long)

    /** Newest first. Every read and write locks on the list itself. */
    private val entries = ArrayList<Entry>()

    /** Titles and texts are kept in their redacted form only. */
    private fun entry(p: NotifHygiene.Parsed) = Entry(p.key, p.appLabel, p.redactedTitle, p.redactedText, p.postTime)

    fun replace(ctx: Context, active: Array<StatusBarNotification>?) {
        val fresh = (active ?: emptyArray())
            .filter { it.packageName != ctx.packageName && !NotifHygiene.isNoise(it) }
            .map { entry(NotifHygiene.parse(ctx, it)) }
            .sortedByDescending { it.time }
            .take(MAX)
        synchronized(entries) {
            entries.clear()
            entries.addAll(fresh)
        }
    }

    /** The entry goes to the front; past MAX the oldest is dropped. */
    fun add(ctx: Context, sbn: StatusBarNotification, p: NotifHygiene.Parsed) {
        val e = entry(p)
        synchronized(entries) {
            entries.removeAll { it.key == sbn.key }
            entries.add(0, e)
            while (entries.size > MAX) entries.removeAt(entries.size - 1)
        }
    }

    /** The newest n as {"title", "text", "app" (label), "time" (ISO instant)}. */
    fun recent(n: Int): JSONArray {
        val out = JSONArray()
        synchronized(entries) {
            for (e in entries.take(n)) {
                out.put(JSONObject().put("title", e.title).put("text", e.text).put("app", e.app)
                    .put("time", Instant.ofEpochMilli(e.time).toString()))
            }
        }
        return out
    }
}
