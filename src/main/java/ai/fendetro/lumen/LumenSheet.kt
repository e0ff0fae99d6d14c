/*
 * The service's overlay windows (TYPE_ACCESSIBILITY_OVERLAY), built in code. ask shows a request's
 * fields with Confirm and Not now and blocks its caller until a tap or a timeout; showCard shows the
 * caller card whose "Brief me" opens the app on a deep link, and hideCard removes it. Callers may be
 * on any thread: the windows are only ever touched on the main looper.
 */
package ai.fendetro.lumen

import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/** Overlay sheet of [access]: the review prompt and the caller card. */
class LumenSheet(private val access: LumenAccess) {
    private val main = Handler(Looper.getMainLooper())
    /** The caller card on screen, if any (main thread only). */
    private var card: View? = null

    private companion object {
        /** How long a request waits for the person before it counts as "not now". */
        const val ASK_SECONDS = 60L
    }

    /**
     * Shows the request's "title" (or one for [kind]) and its "fields" (objects with "label" or
     * "name" and "value", or plain strings) and blocks until the person taps: Confirm gives
     * `{"ok": true, "fields": …}`, Not now or no tap within a minute `{"ok": false}`. Null when the
     * sheet cannot show, including a call on the main thread, which the wait would block.
     */
    fun ask(kind: String, args: JSONObject): JSONObject? {
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        val fields = args.optJSONArray("fields") ?: JSONArray()
        val lines = (0 until fields.length()).map { i ->
            val f = fields.optJSONObject(i)
            if (f == null) fields.optString(i)
            else "${f.optString("label").ifEmpty { f.optString("name") }}: ${f.optString("value")}"
        }
        val title = args.optString("title").ifEmpty { if (kind == "review") "Check before I go ahead" else "Confirm" }
        val done = CountDownLatch(1)
        var answer: JSONObject? = null
        var view: View? = null
        main.post {
            val v = panel(title, lines)
            fun finish(a: JSONObject) {
                if (done.count == 0L) return
                remove(v); answer = a; done.countDown()
            }
            v.addView(LinearLayout(access).apply {
                gravity = Gravity.END
                addView(button("Not now") { finish(JSONObject().put("ok", false)) })
                addView(button("Confirm") { finish(JSONObject().put("ok", true).put("fields", fields)) })
            })
            if (show(v, Gravity.BOTTOM)) view = v else done.countDown()
        }
        if (!done.await(ASK_SECONDS, TimeUnit.SECONDS)) {
            main.post { view?.let(::remove) }
            return JSONObject().put("ok", false)
        }
        return answer
    }

    /** Shows the caller card (replacing one already up); false when it cannot show. */
    fun showCard(header: String, lines: List<String>, openWhat: String): Boolean = onMain {
        card?.let(::remove)
        card = null
        val v = panel(header, lines)
        v.addView(button("Brief me") {
            hideCard()
            try { NotifHygiene.openIntent(access, openWhat, "call-brief:$header".hashCode()).send() } catch (_: Exception) {}
        })
        if (show(v, Gravity.TOP)) { card = v; true } else false
    }

    /** Removes the caller card, if one is up: at once on the main thread, else when the main thread gets to it. */
    fun hideCard() {
        val hide = Runnable { card?.let(::remove); card = null }
        if (Looper.myLooper() == Looper.getMainLooper()) hide.run() else main.post(hide)
    }

    /**
     * Runs [block] on the main thread and gives its answer. From another thread it waits up to 2 s
     * for the block to start; past that it answers false and the block, when its turn comes, does nothing.
     */
    private fun onMain(block: () -> Boolean): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val r = AtomicBoolean(false)
        val l = CountDownLatch(1)
        val claimed = AtomicBoolean(false)
        main.post { try { if (claimed.compareAndSet(false, true)) r.set(block()) } finally { l.countDown() } }
        if (!l.await(2, TimeUnit.SECONDS) && claimed.compareAndSet(false, true)) return false
        l.await()
        return r.get()
    }

    private fun show(v: View, gravity: Int): Boolean = try {
        val wm = access.getSystemService(WindowManager::class.java) ?: throw IllegalStateException("no window manager")
        val lp = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        )
        lp.gravity = gravity
        wm.addView(v, lp)
        true
    } catch (_: Exception) { false }

    private fun remove(v: View) {
        try { access.getSystemService(WindowManager::class.java)?.removeView(v) } catch (_: Exception) {}
    }

    private fun dp(n: Int) = (n * access.resources.displayMetrics.density).toInt()

    /** A card: bold [title] over one line of text per entry. */
    private fun panel(title: String, lines: List<String>) = LinearLayout(access).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(dp(16), dp(16), dp(16), dp(8))
        addView(TextView(access).apply {
            text = title; textSize = 18f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.BLACK)
        })
        for (l in lines) addView(TextView(access).apply { text = l; textSize = 15f; setTextColor(Color.DKGRAY) })
    }

    private fun button(label: String, onTap: () -> Unit) = Button(access).apply {
        text = label
        setOnClickListener { onTap() }
    }
}
