/*
 * Keeps a queue of event records as a JSON array string in shared preferences and delivers them to
 * the server in order. note appends an entry, trims the queue to the newest 50 and starts a thread
 * that calls flush. flush posts each entry on its own connection and writes back only the entries
 * not yet accepted. Both methods lock on Moments, so a note made during a flush waits until the
 * flush has rewritten the queue, and no new entry is lost.
 */
package ai.fendetro.lumen

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// Notable events queued locally (last 50 kept) and posted to the server one by one.
object Moments {
    private fun prefs(c: Context) = c.getSharedPreferences("moments", Context.MODE_PRIVATE)

    /** The Lumen server: the lumen.server JVM property, else the address the app names. */
    fun server(): String = System.getProperty("lumen.server", "https://lumen.example")

    fun note(ctx: Context, kind: String, dev: String = "", cls: String = "") {
        val app = ctx.applicationContext
        synchronized(this) {
            val q = JSONArray(prefs(app).getString("q", "[]"))
            q.put(JSONObject().put("kind", kind).put("t", System.currentTimeMillis()).put("dev", dev).put("cls", cls))
            // Drops the oldest entries first, so a 51st entry pushes out index 0.
            while (q.length() > 50) q.remove(0)
            prefs(app).edit().putString("q", q.toString()).apply()
        }
        Thread { flush(app) }.start()
    }

    @Synchronized
    fun flush(ctx: Context) {
        val q = JSONArray(prefs(ctx).getString("q", "[]"))
        if (q.length() == 0) return
        val cookie = try {
            CookieManager.getInstance().getCookie(server()) ?: ""
        } catch (_: Exception) { "" }
        // Without a cookie nothing is sent and the queue is left as it was for a later flush.
        if (cookie.isEmpty()) return // no session cookie yet
        var sent = 0
        for (i in 0 until q.length()) {
            var c: HttpURLConnection? = null
            try {
                c = (URL(server() + "/moments").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 8000
                    setRequestProperty("content-type", "application/json")
                    setRequestProperty("cookie", cookie)
                }
                c.outputStream.use { it.write(q.getJSONObject(i).toString().toByteArray()) }
                // Stops at the first non-200 reply or exception, so later entries are never sent
                // ahead of an earlier failed one.
                if (c.responseCode == 200) sent++ else break
            } catch (_: Exception) { break } finally { c?.disconnect() }
        }
        val left = JSONArray()
        // With 5 queued and 2 accepted, entries 2 to 4 are kept.
        for (i in sent until q.length()) left.put(q.get(i))
        prefs(ctx).edit().putString("q", left.toString()).apply()
    }
}
