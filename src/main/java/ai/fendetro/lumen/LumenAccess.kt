/*
 * The accessibility service that lets Lumen see and drive the screen. While it is connected its
 * instance is published in the companion, and ServiceActions' screen methods, CallCard's caller card,
 * Knobs and HealthData find it there; while it is off they answer "screen control is off". The
 * window roots are read topmost first through the two Roots comparators, scrollers deepest first
 * through the Scrollers comparator, screenshots go through LumenAccessShootCallback, and a Quick
 * Settings toggle runs later on the main looper through LumenAccessRunnable. Teach mode turns the
 * person's app switches, taps and typing into Skills steps. Every action answers ok or err.
 */
package ai.fendetro.lumen

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen control: reads what is shown, taps, types, scrolls, presses system keys, takes
 * screenshots with password fields blacked out, flips Quick Settings switches, records taught
 * skills, and owns the overlay [sheet].
 */
class LumenAccess : AccessibilityService() {
    companion object {
        /** The connected service, or null while screen control is off. */
        @Volatile @JvmField var instance: LumenAccess? = null
        fun getInstance(): LumenAccess? = instance
        fun err(msg: String): JSONObject = JSONObject().put("ok", false).put("error", msg)

        /** Time Quick Settings gets to open before the switch is looked for. */
        private const val PANEL_MS = 800L
    }

    /** The roots the last [roots] call found, topmost first. */
    var last: List<AccessibilityNodeInfo> = emptyList()
    val sheet: LumenSheet by lazy { LumenSheet(this) }

    // Teach state, guarded by teachLock: the skill's name while recording, its steps, and the app
    // the person is in (taps and typing count only there).
    private val teachLock = Any()
    private var teachName: String? = null
    private var taught = JSONArray()
    private var teachPkg = ""

    private fun ok(d: Any): JSONObject = JSONObject().put("ok", true).put("data", d)

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    // ---- the screen's nodes ----

    /**
     * Roots of the windows on screen, topmost first; the active window's root when the window
     * list is empty. The result is also kept in [last].
     */
    fun roots(): List<AccessibilityNodeInfo> {
        val wins = windows.orEmpty()
        val r = if (wins.isEmpty()) listOfNotNull(rootInActiveWindow)
        else wins.sortedWith(LumenAccessRootsLayerComparator())
            .mapNotNull { w -> w.root?.let { w to it } }
            .sortedWith(LumenAccessRootsPairComparator())
            .map { it.second }
        last = r
        return r
    }

    /** Scrollable nodes of every root, deepest first. */
    fun scrollers(): List<AccessibilityNodeInfo> =
        roots().flatMap(::nodes).filter { it.isScrollable }
            .sortedWith(LumenAccessScrollersDepthComparator())

    /** [root] and every node under it, depth first. */
    private fun nodes(root: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
        val out = ArrayList<AccessibilityNodeInfo>()
        fun walk(n: AccessibilityNodeInfo) {
            out += n
            for (i in 0 until n.childCount) n.getChild(i)?.let(::walk)
        }
        walk(root)
        return out
    }

    private fun label(n: AccessibilityNodeInfo): String = (n.text ?: n.contentDescription ?: "").toString().trim()

    /** The view id without its package part ("com.app:id/send" gives "send"). */
    private fun idOf(n: AccessibilityNodeInfo): String = n.viewIdResourceName?.substringAfter(":id/").orEmpty()

    /** First node one of whose [keys] equals [want] (ignoring case), else the first that contains it; none for a blank [want]. */
    private fun find(
        from: List<AccessibilityNodeInfo>, want: String, keys: (AccessibilityNodeInfo) -> List<CharSequence?>,
    ): AccessibilityNodeInfo? {
        val w = want.trim().lowercase()
        if (w.isEmpty()) return null
        fun vals(n: AccessibilityNodeInfo) = keys(n).mapNotNull { it?.toString()?.trim()?.lowercase() }
        return from.firstOrNull { n -> vals(n).any { it == w } }
            ?: from.firstOrNull { n -> vals(n).any { it.isNotEmpty() && it.contains(w) } }
    }

    /** Clicks [n] or its nearest clickable ancestor; with none, taps the middle of its bounds. */
    private fun click(n: AccessibilityNodeInfo): Boolean {
        var c: AccessibilityNodeInfo? = n
        while (c != null && !c.isClickable) c = c.parent
        if (c != null) return c.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        val r = Rect().also { n.getBoundsInScreen(it) }
        return gesture(r.exactCenterX(), r.exactCenterY())
    }

    private fun gesture(x: Float, y: Float): Boolean {
        val p = Path().apply { moveTo(x, y) }
        val g = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(p, 0, 60)).build()
        return dispatchGesture(g, null, null)
    }

    // ---- reads and actions ----

    /**
     * What is shown: the front app's package and the visible items (text, kind, bounds as
     * [left, top, right, bottom]) topmost window first. A password field's text is withheld.
     */
    fun read(): JSONObject {
        val rs = roots()
        val items = JSONArray()
        for (n in rs.flatMap(::nodes)) {
            if (!n.isVisibleToUser) continue
            val text = if (n.isPassword) "" else label(n).ifEmpty { n.hintText?.toString().orEmpty() }
            if (text.isEmpty() && !n.isEditable) continue
            val kind = when {
                n.isPassword -> "password"
                n.isEditable -> "field"
                n.isCheckable -> "switch"
                n.isClickable -> "button"
                else -> "text"
            }
            val r = Rect().also { n.getBoundsInScreen(it) }
            items.put(JSONObject().put("text", text).put("kind", kind)
                .put("bounds", JSONArray().put(r.left).put(r.top).put(r.right).put(r.bottom)))
        }
        return JSONObject().put("app", rs.firstOrNull()?.packageName?.toString().orEmpty()).put("items", items)
    }

    /** Taps the node whose text or description matches "text" (or "desc"), the node with view id "id", or the point x/y. */
    fun tap(args: JSONObject): JSONObject {
        val text = args.optString("text").ifEmpty { args.optString("desc") }.trim()
        val id = args.optString("id").trim()
        if (text.isEmpty() && id.isEmpty()) {
            if (!args.has("x") || !args.has("y")) return err("say what to tap")
            val x = args.optDouble("x").toFloat(); val y = args.optDouble("y").toFloat()
            return if (gesture(x, y)) ok(JSONObject().put("tapped", "$x,$y")) else err("could not tap there")
        }
        val all = roots().flatMap(::nodes)
        val n = (if (id.isNotEmpty()) all.firstOrNull { idOf(it) == id || it.viewIdResourceName == id }
            else find(all, text) { listOf(it.text, it.contentDescription) })
            ?: return err("nothing on screen matches \"${text.ifEmpty { id }}\"")
        val what = label(n).ifEmpty { id }
        return if (click(n)) ok(JSONObject().put("tapped", what)) else err("could not tap \"$what\"")
    }

    /** Sets "text" into the field named by "into" (hint, description, text or view id), else the focused or first field. */
    fun type(args: JSONObject): JSONObject {
        val text = args.optString("text")
        val into = args.optString("into").trim()
        val fields = roots().flatMap(::nodes).filter { it.isEditable }
        val f = if (into.isNotEmpty()) {
            find(fields, into) { listOf(it.hintText, it.contentDescription, it.text, idOf(it)) }
                ?: return err("no field \"$into\" on screen")
        } else fields.firstOrNull { it.isFocused } ?: fields.firstOrNull() ?: return err("no text field on screen")
        val b = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) }
        return if (f.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, b))
            ok(JSONObject().put("typed", text).put("into", into.ifEmpty { f.hintText?.toString() ?: idOf(f) }))
        else err("could not type there")
    }

    /** Scrolls the deepest scroller "direction" down (forward, the default) or up (backward). */
    fun scroll(args: JSONObject): JSONObject {
        val dir = args.optString("direction", "down")
        val action = when (dir) {
            "down" -> AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
            "up" -> AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
            else -> return err("direction is up or down")
        }
        val s = scrollers().firstOrNull() ?: return err("nothing to scroll")
        return if (s.performAction(action)) ok(JSONObject().put("scrolled", dir)) else err("could not scroll $dir")
    }

    /** Presses a system key: back, home, recents, notifications or quickSettings. */
    fun press(key: String): JSONObject {
        val action = when (key) {
            "back" -> GLOBAL_ACTION_BACK
            "home" -> GLOBAL_ACTION_HOME
            "recents" -> GLOBAL_ACTION_RECENTS
            "notifications" -> GLOBAL_ACTION_NOTIFICATIONS
            "quickSettings" -> GLOBAL_ACTION_QUICK_SETTINGS
            else -> return err("unknown key \"$key\"")
        }
        return if (performGlobalAction(action)) ok(JSONObject().put("pressed", key)) else err("could not press $key")
    }

    /**
     * A JPEG data URL of the screen with every password field's bounds painted black. Waits up to
     * 5 s for the callback; a shot that gives no image answers "no screenshot".
     */
    fun screenshot(): JSONObject {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return err("screenshots need Android 11")
        val secret = roots().flatMap(::nodes).filter { it.isPassword }.map { n -> Rect().also { n.getBoundsInScreen(it) } }
        val out = AtomicReference(err("no screenshot"))
        val latch = CountDownLatch(1)
        // The callback runs on the thread that delivers the shot, so a caller on the main thread
        // does not wait on itself.
        takeScreenshot(Display.DEFAULT_DISPLAY, Executor { it.run() }, LumenAccessShootCallback(secret, out, this, latch))
        return if (latch.await(5, TimeUnit.SECONDS)) out.get() else err("screenshot timed out")
    }

    /**
     * Taps each listed target in order: an object is tap's args, a string the text to tap.
     * formReview calls it once the person confirmed.
     */
    fun approve(approves: JSONArray?) {
        if (approves == null) return
        for (i in 0 until approves.length()) {
            tap(approves.optJSONObject(i) ?: JSONObject().put("text", approves.optString(i)))
        }
    }

    /**
     * Opens Quick Settings and, once it had time to open, flips the switch called [name] to [on]
     * (or over, when [on] is null) on the main looper; [done] gets the result.
     */
    fun toggle(name: String, on: Boolean?, done: (JSONObject) -> Unit) {
        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS)
        // The runnable gets on == true, and asked "" when on is null, so the switch flips either way.
        Handler(Looper.getMainLooper()).postDelayed(
            LumenAccessRunnable(this, done, on == true, name, on?.toString() ?: ""), PANEL_MS,
        )
    }

    /** The deferred half of [toggle], reached through LumenAccessRunnable by reflection. */
    @Suppress("unused", "UNCHECKED_CAST")
    private fun onRun(fn: Function1<*, *>, on: Boolean, name: String, asked: String) {
        val done = fn as (JSONObject) -> Unit
        val want: Boolean? = if (asked.isEmpty()) null else on
        val res = try {
            val n = find(roots().flatMap(::nodes), name) { listOf(it.text, it.contentDescription) }
            if (n == null) err("no Quick Settings switch \"$name\"")
            else {
                // A tile's name is often on a child label: its state is on the nearest checkable node up.
                val state: Boolean? = generateSequence(n) { it.parent }.firstOrNull { it.isCheckable }?.isChecked
                val change = want == null || state != want
                if (change && !click(n)) err("could not switch \"$name\"")
                else ok(JSONObject().put("name", label(n)).put("changed", change)
                    .put("on", if (change) state?.not() else state))
            }
        } catch (e: Exception) { err("toggle failed: ${e.message}") }
        performGlobalAction(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE else GLOBAL_ACTION_BACK,
        )
        done(res)
    }

    // ---- teach ----

    /** Starts recording a skill called [name]. */
    fun teachStart(name: String): JSONObject? {
        val nm = name.trim()
        if (nm.isEmpty()) return err("name the skill to teach")
        synchronized(teachLock) { teachName = nm; taught = JSONArray(); teachPkg = "" }
        return ok(JSONObject().put("teaching", nm))
    }

    /** Stops recording and saves the steps with Skills; the reply lists them. */
    fun teachStop(): JSONObject? {
        val (nm, steps) = synchronized(teachLock) { val n = teachName; teachName = null; n to taught }
        if (nm == null) return err("nothing is being taught")
        if (steps.length() == 0) return err("nothing was recorded")
        val saved = Skills.save(this, nm, steps)
        return if (saved.optBoolean("ok")) ok(JSONObject().put("name", nm).put("steps", steps)) else saved
    }

    private fun step(tool: String, args: JSONObject) = JSONObject().put("tool", tool).put("args", args)

    /**
     * While teaching: a switch to an app with a launcher entry becomes `launch_app`, and taps and
     * typing in that app become `screenTap` and `screenType` (keystrokes into one field make one
     * step). Lumen's own windows and password fields are left out.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val e = event ?: return
        val pkg = e.packageName?.toString() ?: return
        if (pkg == packageName) return
        synchronized(teachLock) {
            if (teachName == null) return
            when (e.eventType) {
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ->
                    if (pkg != teachPkg && packageManager.getLaunchIntentForPackage(pkg) != null) {
                        teachPkg = pkg
                        taught.put(step("launch_app", JSONObject().put("pkg", pkg)))
                    }
                AccessibilityEvent.TYPE_VIEW_CLICKED -> if (pkg == teachPkg) {
                    val text = e.text.joinToString(" ").trim().ifEmpty { e.contentDescription?.toString()?.trim().orEmpty() }
                    val id = e.source?.let(::idOf).orEmpty()
                    if (text.isNotEmpty()) taught.put(step("screenTap", JSONObject().put("text", text)))
                    else if (id.isNotEmpty()) taught.put(step("screenTap", JSONObject().put("id", id)))
                }
                AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> if (pkg == teachPkg && !e.isPassword) {
                    val into = e.source?.let { (it.hintText ?: it.contentDescription)?.toString() ?: idOf(it) }.orEmpty()
                    val prev = taught.optJSONObject(taught.length() - 1)
                    if (prev?.optString("tool") == "screenType" && prev.optJSONObject("args")?.optString("into") == into) {
                        taught.remove(taught.length() - 1)
                    }
                    taught.put(step("screenType", JSONObject().put("into", into).put("text", e.text.joinToString(""))))
                }
            }
        }
    }

    override fun onInterrupt() {}
}

/** Number of ancestors of [node]: 0 for a root. */
fun scrollersDepth(node: AccessibilityNodeInfo): Int {
    var d = 0
    var p = node.parent
    while (p != null) { d++; p = p.parent }
    return d
}
