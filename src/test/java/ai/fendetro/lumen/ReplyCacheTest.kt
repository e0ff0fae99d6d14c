/*
 * Tests reply targets built from chat notifications. message() builds a StatusBarNotification
 * whose reply action is a broadcast PendingIntent with RemoteInputs; ReplyCache.capture or seed
 * stores it, and targets or reply read it back. A sent reply shows up as the last broadcast the
 * app sent, with the RemoteInput results read out of that intent. The @Before step enables the
 * Lumen listener in secure settings, which every access-gated call here needs, and the last test
 * removes it again.
 */
package ai.fendetro.lumen

import org.robolectric.Robolectric
import org.junit.Assert.assertNotNull
import android.telephony.TelephonyManager
import android.app.AlarmManager
import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplyCacheTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Must equal the flattened listener component exactly; the last test shows that a different
     * class or package does not count.
     */
    private val listener = "ai.fendetro.lumen/ai.fendetro.lumen.LumenNotificationListener"
    /**
     * Shared by all message() calls. The first call uses request code 0 and action "reply0", then
     * posts with id 1, so each PendingIntent and notification key differs.
     */
    private var n = 0

    /**
     * Puts an unrelated component first, separated by ":", so the access check must find Lumen's
     * entry among several.
     */
    @Before fun access() { Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "x.y/x.y.Z:$listener") }

    /** A chat message with a reply action whose PendingIntent broadcasts `action`. */
    private fun message(pkg: String, who: String, ageMs: Long = 0, reply: Boolean = true, action: String = "reply$n"): StatusBarNotification {
        val b = Notification.Builder(app, "c").setContentTitle(who).setContentText("see you at noon")
        // FLAG_MUTABLE lets the send step fill RemoteInput results into the broadcast; with two
        // keys a test can check that the text reaches both.
        if (reply) b.addAction(Notification.Action.Builder(null, "Reply", PendingIntent.getBroadcast(app, n, Intent(action), PendingIntent.FLAG_MUTABLE))
            .addRemoteInput(RemoteInput.Builder("answer").build()).addRemoteInput(RemoteInput.Builder("alt").build()).build())
        n++
        return StatusBarNotification(pkg, pkg, n, null, 1, 1, 0, b.build(), Process.myUserHandle(), System.currentTimeMillis() - ageMs)
    }

    private fun reply(vararg kv: Pair<String, String>) = ReplyCache.reply(app, JSONObject(mapOf(*kv)))
    /**
     * Reads the results bundle of the most recent broadcast, so it sees whichever reply ran last.
     */
    private fun sentText(key: String) = RemoteInput.getResultsFromIntent(shadowOf(app).broadcastIntents.last()).getCharSequence(key).toString()

    @Test fun capturedMessageIsListedAndAnswered() {
        val m = message("com.whatsapp", "Ann Lee")
        ReplyCache.capture(app, m)
        val all = ServiceActions.run(app, "notifReplyTargets", JSONObject()).getJSONArray("data")
        // single() fails if the key is listed twice or not at all.
        val t = (0 until all.length()).map { all.getJSONObject(it) }.single { it["key"] == m.key }
        assertEquals(listOf(m.key, "com.whatsapp", "Ann Lee", "see you at noon"), listOf(t["key"], t["app"], t["who"], t["text"]))
        // The reply text is expected trimmed, and the answer names the sender and package of the
        // message replied to.
        assertEquals("""{"sent":true,"who":"Ann Lee","app":"com.whatsapp"}""", reply("key" to m.key, "text" to " On my way ").getJSONObject("data").toString())
        // every declared RemoteInput key receives the text
        assertEquals("On my way", sentText("answer")); assertEquals("On my way", sentText("alt"))
    }

    @Test fun listenerConnectBackfillsStoreAndCacheArmsTriageAndCallCard() {
        val l = Robolectric.setupService(LumenNotificationListener::class.java)
        val m = message("com.whatsapp", "Gil")
        shadowOf(l).addActiveNotification(m)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The assertions below expect one connect call to fill NotificationStore and the reply
        // cache from the active notification, schedule an alarm for DigestReceiver and register a
        // TelephonyCallback.
        l.onListenerConnected()
        assertEquals("Gil", NotificationStore.recent(1).getJSONObject(0).getString("title"))
        val keys = ReplyCache.targets(app).getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("key") } }
        assertTrue(m.key in keys)
        // !! fails the test when no alarm was scheduled.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(DigestReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        assertNotNull(shadowOf(app.getSystemService(TelephonyManager::class.java)).lastTelephonyCallback)
    }

    @Test fun seedKeepsOnlyLiveReplyableMessagesNewestFirst() {
        val own = message(app.packageName, "Me"); val plain = message("org.a", "Bo", reply = false)
        val old = message("org.a", "Cy", ageMs = 3 * 3600_000L); val first = message("org.b", "Di", ageMs = 60_000)
        val second = message("org.b", "Ed", ageMs = 1_000)
        // Passed out of order. own is from this app, plain has no reply action and old is three
        // hours old, so only second (1 s old) and then first (60 s old) are expected to remain.
        ReplyCache.seed(app, arrayOf(second, own, plain, old, first))
        val keys = ReplyCache.targets(app).getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("key") } }
        // The filter ignores any other entries the cache already holds from earlier calls.
        assertEquals(listOf(second.key, first.key), keys.filter { it in setOf(own.key, plain.key, old.key, first.key, second.key) })
    }

    @Test fun replyPicksByPersonAndApp() {
        // Ages are 9000, 8000, 7000 and 100 ms; each action string identifies which reply was
        // broadcast.
        ReplyCache.seed(app, arrayOf(message("org.mail", "Annabel Fox", 9000, action = "annabel"),
            message("org.chat", "Ann", 8000, action = "ann-old"), message("org.chat", "Ann", 7000, action = "ann-new"),
            message("org.chat", "Jo Ann", 100, action = "joann")))
        // exact beats prefix and substring; the newer of two exact matches wins
        reply("who" to "ann", "text" to "hi")
        // Two chat messages match "Ann" exactly, ignoring case. The one aged 7000 ms is newer than
        // the one aged 8000 ms. "Jo Ann" is the newest but only contains the name.
        assertEquals("ann-new", shadowOf(app).broadcastIntents.last().action)
        // the app narrows the candidates (label or package, any case, substring)
        reply("who" to "ANN", "app" to "MAIL", "text" to "hi")
        // "MAIL" matches org.mail, leaving Annabel Fox, which begins with "ANN".
        assertEquals("annabel", shadowOf(app).broadcastIntents.last().action)
        assertEquals("no recent message from Zed to reply to", reply("who" to "Zed", "text" to "hi").getString("error"))
        assertEquals("say who to reply to", reply("app" to "org.chat", "text" to "hi").getString("error"))
        // Blank text is rejected with bad_args even though a sender matches.
        assertEquals("bad_args", reply("who" to "Ann", "text" to "  ").getString("error"))
    }

    @Test fun canceledActionIsDroppedAndAccessGatesAll() {
        val m = message("org.x", "Flo")
        ReplyCache.capture(app, m)
        // Cancelling the PendingIntent makes the next send fail.
        m.notification.actions[0].actionIntent.cancel()
        assertEquals("reply action expired", reply("key" to m.key, "text" to "hi").getString("error"))
        // The failed send also dropped the entry, so a second try no longer finds it.
        assertEquals("no recent message to reply to", reply("key" to m.key, "text" to "hi").getString("error"))
        // NotificationAccess.enabled wants this exact listener component among the enabled ones
        assertTrue(NotificationAccess.enabled(app))
        // Covers the same package with the wrong class, the right class with the wrong package,
        // and no setting at all.
        for (v in listOf("ai.fendetro.lumen/ai.fendetro.lumen.Other", "x.y/ai.fendetro.lumen.LumenNotificationListener", null)) {
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", v)
            assertFalse(NotificationAccess.enabled(app))
        }
        // Without access, targets and reply refuse before looking up the key.
        assertEquals("needs_access", ReplyCache.targets(app).getString("error"))
        assertEquals("needs_access", reply("key" to m.key, "text" to "hi").getString("error"))
    }
}
