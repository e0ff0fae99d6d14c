/*
 * Drives the accessibility service end to end through ServiceActions.run, using screens built from
 * AccessibilityNodeInfo trees placed into the service's shadow. Each test sets a root node or a
 * window list and runs one method, such as screenRead, screenTap, toggle or formReview, with JSON
 * arguments. It then checks the JSON answer and the actions the shadows recorded on each node or
 * on the service. Views the service adds through the window manager, such as the review sheet and
 * the incoming-call card, are found by walking the shadow window manager's view list. Calls that
 * wait on the user or on main-thread work run on a worker thread while the test turns the main
 * looper.
 */
package ai.fendetro.lumen

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Rect
import android.hardware.HardwareBuffer
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Button
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class LumenAccessTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * onServiceConnected is invoked by reflection so every test starts with the service in its
     * connected state; the last test leaves that state with onUnbind.
     */
    private val svc = Robolectric.setupService(LumenAccess::class.java).also {
        LumenAccess::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }

    /**
     * onDestroy tears the service down after each test.
     */
    @After fun stop() = svc.onDestroy()

    /**
     * Each screen method is reached by name with the application context and its arguments parsed
     * as JSON, defaulting to an empty object.
     */
    private fun run(m: String, a: String = "{}") = ServiceActions.run(ctx, m, JSONObject(a))

    /**
     * Builds a visible node in package com.mail; set runs after those defaults so a test can
     * override the package or flags, and kids are attached as shadow children in the given order.
     */
    private fun node(text: String?, vararg kids: AccessibilityNodeInfo, set: AccessibilityNodeInfo.() -> Unit = {}) =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text; packageName = "com.mail"; isVisibleToUser = true; set()
            kids.forEach { shadowOf(this).addChild(it) }
        }

    private fun views(): List<View> {
        // all flattens a view and its descendants depth-first, so a Button or TextView is found
        // wherever it sits inside an added sheet.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WindowManager::class.java)).views.flatMap(::all)
    }

    /**
     * Only a Button whose text equals label exactly matches; null means the sheet or card is not
     * on screen yet.
     */
    private fun button(label: String) = views().filterIsInstance<Button>().firstOrNull { it.text == label }

    /** Runs [call] on another thread while the main looper turns, doing [act] on each turn. */
    private fun offMain(act: () -> Unit = {}, call: () -> JSONObject): JSONObject {
        var r: JSONObject? = null
        val t = Thread { r = call() }.apply { start() }
        // The main looper is idled in 50 ms slices and act runs after each slice until the worker
        // ends, so a call waiting on main-thread work can finish; if call throws, r stays null and
        // r!! fails.
        while (t.isAlive) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); act(); Thread.sleep(5) }
        return r!!
    }

    @Test fun screenReadListsTopmostWindowFirstWithPasswordsWithheld() {
        val mail = node("Inbox", node("hunter2") { isPassword = true; isEditable = true })
        val perm = node("Allow") { packageName = "com.perm"; isClickable = true }
        // The permission window sits on layer 5 above the mail window on layer 1, so its app is
        // reported and its button is listed first.
        shadowOf(svc).setWindows(listOf(1 to mail, 5 to perm).map { (layer, root) ->
            AccessibilityWindowInfo.obtain().also { shadowOf(it).setLayer(layer); shadowOf(it).setRoot(root) }
        })
        val d = run("screenRead").getJSONObject("data")
        assertEquals("com.perm", d.getString("app"))
        // Each item is rendered as text:kind, so the password child keeps its place in the list
        // with empty text, and the next check confirms its content appears nowhere in the JSON.
        assertEquals(listOf("Allow:button", "Inbox:text", ":password"), (0 until 3).map { i ->
            d.getJSONArray("items").getJSONObject(i).let { it.getString("text") + ":" + it.getString("kind") }
        })
        assertFalse(d.toString().contains("hunter2"))
    }

    @Test fun screenTapClicksTheMatchOrAnswersErr() {
        // The text sits on a child while only the row is clickable, and the query is lowercase, so
        // a match must ignore case and the click must land on the clickable ancestor.
        val row = node(null, node("Send")) { isClickable = true }
        shadowOf(svc).setRootInActiveWindow(row)
        assertTrue(run("screenTap", """{"text":"send"}""").getBoolean("ok"))
        assertEquals(listOf(ACTION_CLICK), shadowOf(row).performedActions)
        // Unmatched text answers an error that quotes the text instead of ok.
        assertEquals("nothing on screen matches \"Delete\"", run("screenTap", """{"text":"Delete"}""").getString("error"))
    }

    @Test fun screenTypeSetsTextIntoTheNamedField() {
        // The focused field is search, yet into names the other field by the part of its resource
        // id after id/, so only that field receives the set-text argument and the focused one
        // records no action.
        val search = node(null) { isEditable = true; isFocused = true; viewIdResourceName = "com.mail:id/search" }
        val to = node(null) { isEditable = true; viewIdResourceName = "com.mail:id/to" }
        shadowOf(svc).setRootInActiveWindow(node(null, search, to))
        assertTrue(run("screenType", """{"into":"to","text":"ana@mail.test"}""").getBoolean("ok"))
        assertEquals("ana@mail.test", shadowOf(to).performedActionsWithArgs.single().second
            .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertTrue(shadowOf(search).performedActions.isEmpty())
    }

    @Test fun screenScrollScrollsTheDeepestScroller() {
        val inner = node(null) { isScrollable = true }
        // Both outer and inner can scroll, but only the deeper node may be scrolled, and direction
        // up maps to ACTION_SCROLL_BACKWARD.
        val outer = node(null, node(null, inner)) { isScrollable = true }
        shadowOf(svc).setRootInActiveWindow(outer)
        assertTrue(run("screenScroll", """{"direction":"up"}""").getBoolean("ok"))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD), shadowOf(inner).performedActions)
        assertTrue(shadowOf(outer).performedActions.isEmpty())
    }

    @Test fun pressPerformsTheGlobalAction() {
        // The key recents maps to GLOBAL_ACTION_RECENTS; a key with no mapping answers an error
        // quoting it.
        assertTrue(run("press", """{"key":"recents"}""").getBoolean("ok"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(svc).globalActionsPerformed)
        assertEquals("unknown key \"volume\"", run("press", """{"key":"volume"}""").getString("error"))
    }

    @Test fun toggleClicksTheSwitchOnlyWhenItsStateDiffers() {
        // The switch starts checked and clickable with its label on a child. Asking for on true
        // must report changed false with no click. Asking for off, with the name in other case,
        // clicks once and reports on false. The first global action recorded is Quick Settings,
        // and both calls run through offMain.
        val wifi = node(null, node("Wi-Fi")) { isCheckable = true; isChecked = true; isClickable = true }
        shadowOf(svc).setRootInActiveWindow(wifi)
        val same = offMain { run("toggle", """{"name":"Wi-Fi","on":true}""") }.getJSONObject("data")
        assertFalse(same.getBoolean("changed"))
        assertTrue(shadowOf(wifi).performedActions.isEmpty())
        val flip = offMain { run("toggle", """{"name":"wi-fi","on":false}""") }.getJSONObject("data")
        assertTrue(flip.getBoolean("changed")); assertFalse(flip.getBoolean("on"))
        assertEquals(listOf(ACTION_CLICK), shadowOf(wifi).performedActions)
        assertEquals(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS, shadowOf(svc).globalActionsPerformed[0])
    }

    @Test fun formReviewAsksOnTheSheetThenApproves() {
        val send = node("Send") { isClickable = true }
        shadowOf(svc).setRootInActiveWindow(send)
        val args = """{"fields":[{"label":"To","value":"Ana"}],"approves":["Send"]}"""
        var shown = false
        // Each looper turn checks for the Confirm button; once it shows, the test records whether
        // the sheet lists the field as label: value, then clicks it.
        val yes = offMain({
            button("Confirm")?.let { shown = views().any { v -> (v as? TextView)?.text == "To: Ana" }; it.performClick() }
        }) { run("formReview", args) }
        assertTrue(shown)
        // Approving returns the fields and clicks the node named in approves. Declining answers
        // the not-now error and leaves the click count at one, and afterwards no overlay views
        // remain.
        assertEquals("Ana", yes.getJSONObject("data").getJSONArray("fields").getJSONObject(0).getString("value"))
        assertEquals(listOf(ACTION_CLICK), shadowOf(send).performedActions)
        val no = offMain({ button("Not now")?.performClick() }) { run("formReview", args) }
        assertEquals("the person said not now", no.getString("error"))
        assertEquals(1, shadowOf(send).performedActions.size)
        assertTrue(views().isEmpty())
    }

    @Test fun teachRecordsAppSwitchTapsAndTypingAsASkill() {
        val food = ComponentName("com.food", "com.food.Main")
        // The launcher activity for com.food is registered so that package resolves to a
        // launchable app, which the expected launch_app step names.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(food)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(food,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // event builds an accessibility event with the package and text, and when id is given it
        // attaches a source node whose resource id is pkg:id/id.
        fun event(type: Int, pkg: String, text: String, id: String? = null) = svc.onAccessibilityEvent(
            AccessibilityEvent.obtain(type).apply {
                packageName = pkg; this.text.add(text)
                if (id != null) shadowOf(this).setSourceNode(node(null) { viewIdResourceName = "$pkg:id/$id" })
            })
        // Between teachStart and teachStop, the launcher click followed by the window change into
        // com.food becomes one launch_app step. The click on Search becomes a screenTap. Two text
        // changes in the same field collapse into one screenType with the last text. The saved
        // skill then appears in skillList by name.
        run("teachStart", """{"name":"order pizza"}""")
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.launcher", "Food")
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.food", "Food")
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.food", "Search")
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "com.food", "pi", "query")
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "com.food", "pizza", "query")
        val r = run("teachStop")
        assertEquals("""[{"tool":"launch_app","args":{"pkg":"com.food"}},{"tool":"screenTap","args":{"text":"Search"}},""" +
            """{"tool":"screenType","args":{"into":"query","text":"pizza"}}]""", r.getJSONObject("data").getJSONArray("steps").toString())
        assertTrue(run("skillList").getJSONArray("data").toString().contains("order pizza"))
    }

    /**
     * call sends a phone-state broadcast straight to CallReceiver with the state and
     * incoming-number extras.
     */
    private fun call(state: String, number: String = "") = CallReceiver().onReceive(ctx, Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))

    /**
     * Polls up to 400 times, idling the main looper and sleeping 5 ms between checks, for the
     * card's Brief me button, and fails if it never appears.
     */
    private fun awaitCard(): Button { repeat(400) { button("Brief me")?.let { return it }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }; throw AssertionError("no card") }

    @Test fun ringingCallShowsTheCardIdleHidesItBriefMeOpensTheApp() {
        // Ringing shows a card carrying the number, and idle removes it. On the second ring,
        // tapping Brief me starts an activity whose what parameter is the URL-encoded ask: request
        // naming the number, and the card is removed.
        call(TelephonyManager.EXTRA_STATE_RINGING, "5550100")
        awaitCard()
        assertTrue(views().any { (it as? TextView)?.text == "5550100" })
        call(TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(views().isEmpty())
        call(TelephonyManager.EXTRA_STATE_RINGING, "5550199")
        awaitCard().performClick()
        assertEquals("ai.fendetro.lumen://open?what=ask%3ABrief%20me%20on%205550199", shadowOf(ctx).nextStartedActivity.dataString)
        assertTrue(views().isEmpty())
        call(TelephonyManager.EXTRA_STATE_IDLE)
    }

    @Test fun aBusyMainThreadSkipsALateCardButNotALateHide() {
        call(TelephonyManager.EXTRA_STATE_RINGING, "5550100")
        // The main looper does not turn here, so the sheet gives up after 2 s and the heads-up goes out.
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // The test waits for the fallback notification, then idles the looper; the late card must
        // not appear, so no views remain.
        waitFor { nm.allNotifications.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(views().isEmpty())
        call(TelephonyManager.EXTRA_STATE_IDLE)
        // A second ring with the looper turning does bring the card up.
        call(TelephonyManager.EXTRA_STATE_RINGING, "5550101")
        awaitCard()
        // A hang-up reported off the main thread while it is busy still takes the card down.
        Thread { CallCard.onState(ctx, TelephonyManager.CALL_STATE_IDLE, null) }.apply { start(); join(3000) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(views().isEmpty())
    }

    /** Hands the screenshot callback a white 100x60 frame where Robolectric has no real one. */
    @Implements(Bitmap::class, isInAndroidSdk = false)
    class ShotBitmap : ShadowLegacyBitmap() {
        companion object {
            @JvmStatic @Implementation
            fun wrapHardwareBuffer(b: HardwareBuffer, c: ColorSpace?): Bitmap =
                Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        }
    }

    /**
     * Only this test installs the bitmap shadow, so pixel positions below refer to the 100 by 60
     * white frame.
     */
    @Config(shadows = [ShotBitmap::class])
    @Test fun screenshotBlacksOutPasswordFieldsAndAnswersAJpeg() {
        // The bounds run from 10,10 to 50,30, so pixel 30,20 lies inside the blacked-out field and
        // 80,45 lies outside it.
        val pw = node(null) { packageName = "com.bank"; isPassword = true; setBoundsInScreen(Rect(10, 10, 50, 30)) }
        shadowOf(svc).setRootInActiveWindow(node("Log in", pw) { packageName = "com.bank" })
        val d = run("screenshot").getJSONObject("data")
        assertEquals("com.bank", d.getString("app"))
        val url = d.getString("image")
        assertTrue(url.startsWith("data:image/jpeg;base64,"))
        // The image arrives as a data URL; the base64 after the comma decodes to a JPEG that
        // ImageIO reads.
        val img = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(url.substringAfter(","))))
        // and 0xff takes the blue channel; because JPEG is lossy, the check uses thresholds, dark
        // below 60 inside the field and white above 200 outside it.
        assertTrue(img.getRGB(30, 20) and 0xff < 60)
        assertTrue(img.getRGB(80, 45) and 0xff > 200)
    }

    @Test fun everyScreenMethodIsOffWhileTheServiceIsOff() {
        // After onUnbind, every listed method, including skillRun and screenDo, must answer the
        // same error; the method name is the assertion message, so a failure names it.
        svc.onUnbind(Intent())
        for (m in listOf("screenshot", "screenRead", "screenTap", "screenType", "screenScroll", "press", "formReview",
                "toggle", "teachStart", "teachStop", "screenDo", "skillRun")) {
            assertEquals(m, "screen control is off", run(m).getString("error"))
        }
    }
}
