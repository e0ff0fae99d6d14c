/*
 * Covers the voice-assistant path and the incoming-call card. LumenVoiceService publishes itself
 * and restarts wake listening once it is ready. LumenVoiceSession captures assist data, which the
 * "assistContext" action serves until it expires. The session then opens OverlayActivity in voice
 * mode and asks the system to hide it. CallReceiver and CallCard post one card per ringing call,
 * with the caller's recent SMS lines. waitFor polls because the call card is built off the test
 * thread.
 */
package ai.fendetro.lumen

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSession.AssistState
import com.android.internal.app.IVoiceInteractionManagerService
import android.telephony.TelephonyManager
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/** Waits up to 5 s for [ok] (work on the app's worker threads), then asserts it. */
fun waitFor(ok: () -> Boolean) { for (i in 0 until 100) { if (ok()) return; Thread.sleep(50) }; assertTrue(ok()) }

@RunWith(RobolectricTestRunner::class)
class VoiceAndCallTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun readyVoiceServicePublishesItselfAndRestartsWake() {
        // Wake is enabled and the started-service queue is cleared, so the next started service
        // can only come from onReady.
        WakeService.setEnabled(app, true)
        shadowOf(app).clearStartedServices()
        val svc = Robolectric.buildService(LumenVoiceService::class.java).create().get()
        svc.onReady()
        assertSame(svc, LumenVoiceService.instance)
        assertEquals(WakeService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertTrue(svc.summon())
    }

    // AssistContext's clock follows the test's: its System.currentTimeMillis is Robolectric's.
    @Config(instrumentedPackages = ["ai.fendetro.lumen.AssistContext"])
    @Test fun sessionCapturesAssistDataAndHandsTheTurnToTheOverlay() {
        // Builds an AssistState by reflection from its six-parameter constructor, carrying the
        // given structure and content.
        fun assist(s: AssistStructure?, c: AssistContent?) = AssistState::class.java.declaredConstructors.single { it.parameterCount == 6 }
            .apply { isAccessible = true }.newInstance(null, null, s, c, 0, 1) as AssistState
        fun served() = ServiceActions.run(app, "assistContext", JSONObject())
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        act.setContentView(LinearLayout(act).apply {
            // The double space and the newline are expected back as "Invoice 42 due": each run of
            // whitespace becomes one space.
            addView(TextView(act).apply { text = "Invoice  42\n due" })
            // A password-variation field: its text must not appear in the captured text.
            addView(EditText(act).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText("hunter2") })
        })
        // Idles the main looper so the content view is in place before the AssistStructure is
        // built from the activity.
        ShadowLooper.idleMainLooper()
        val session = LumenVoiceSession(app)
        shadowOf(session).create()
        session.onHandleAssist(assist(null, null))
        // A request with neither structure nor content stores nothing, so the action answers
        // "nothing captured".
        assertEquals("nothing captured", served().getString("error"))
        val structure = AssistStructure(act, false, 0).apply { activityComponent = act.componentName }
        // The web URI comes from AssistContent, while the package and the text come from the
        // structure.
        session.onHandleAssist(assist(structure, AssistContent().apply { webUri = Uri.parse("https://shop.example/pay") }))
        val d = served().getJSONObject("data")
        // The activity's title bar is on screen too; the password field's text is not.
        assertEquals(listOf(app.packageName, "https://shop.example/pay", "Invoice 42 due\nLumen"), listOf(d["app"], d["url"], d["text"]))
        // 121 s after the capture it is no longer served; the @Config instrumentation is what lets
        // this clock jump reach AssistContext.
        ShadowSystemClock.advanceBy(121, TimeUnit.SECONDS)
        assertEquals("nothing captured", served().getString("error"))
        // The system's session manager is the host's part: it records the session's hide request.
        val sys = VoiceInteractionSession::class.java.getDeclaredField("mSystemService").apply { isAccessible = true }
        val fake = sys.get(session); val calls = mutableListOf<String>()
        // The proxy records each method name, then forwards the call unchanged to the object that
        // was there before.
        sys.set(session, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IVoiceInteractionManagerService::class.java)) { _, m, a ->
            calls += m.name; m.invoke(fake, *(a ?: arrayOf())) })
        session.show(Bundle(), 0)
        val started = shadowOf(session).lastAssistantActivityIntent!!
        assertEquals(OverlayActivity::class.java.name, started.component?.className)
        // The overlay is started with the "voice" extra set, and the session's own UI is turned
        // off.
        assertTrue(started.getBooleanExtra("voice", false))
        assertFalse(shadowOf(session).isUiEnabled)
        // The last call the session makes to the system service is the hide request.
        assertEquals("hideSessionFromSession", calls.last())
    }

    @Test fun ringingShowsOneCardOfRecentLinesWithANotificationBackup() {
        // READ_SMS is granted so the card can read recent messages from the caller.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        // Two SMS rows. Only the first one's address is the same number as the ringing "+1 555 123
        // 4567" once spaces are dropped.
        registerHost(Telephony.Sms.CONTENT_URI.authority!!, HostProvider { listOf(
            mapOf("address" to "+15551234567", "body" to "Running late, call you back", "date" to 1_700_000_000_000L, "type" to 1),
            mapOf("address" to "+15559990000", "body" to "Unrelated", "date" to 1_700_000_100_000L, "type" to 1)) })
        val real = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(real)
        val num = "+1 555 123 4567"
        fun signal(state: String, number: String? = null) = CallReceiver().onReceive(app, Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        fun card(): Notification { waitFor { nm.allNotifications.isNotEmpty() }; return nm.allNotifications.single() }
        fun title() = card().extras.getString(Notification.EXTRA_TITLE)
        signal("RINGING", num)
        assertEquals(num, title())
        // The text shows the matching message prefixed with "SMS: "; the other number's message is
        // not included.
        assertEquals("SMS: Running late, call you back", card().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        real.cancelAll()
        // A second RINGING for the same number with no IDLE in between posts nothing. The 300 ms
        // sleep gives any off-thread post time to land before the check.
        signal("RINGING", num)
        Thread.sleep(300)
        assertTrue(nm.allNotifications.isEmpty())
        // IDLE ends the call, so the next RINGING counts as a new call and posts a card again.
        signal("IDLE")
        signal("RINGING", num)
        assertEquals(num, title())
        real.cancelAll()
        // Backup: a state-only OFFHOOK, then the phone app's call notification names the caller.
        signal("IDLE")
        // OFFHOOK arrives without a number, so the caller's name has to come from the phone app's
        // notification.
        signal("OFFHOOK")
        fun callNote(title: String) = StatusBarNotification("com.phone", "com.phone", 1, null, 1000, 0,
            Notification.Builder(app, "calls").setCategory(Notification.CATEGORY_CALL).setContentTitle(title).build(),
            Process.myUserHandle(), null, 0L)
        CallCard.onCallNotification(app, callNote("Incoming call"))
        // After both call notifications exactly one card exists, and it carries the second one's
        // title.
        CallCard.onCallNotification(app, callNote("Ann Lee"))
        assertEquals("Ann Lee", title())
    }
}
