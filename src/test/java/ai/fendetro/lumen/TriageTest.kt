/*
 * Exercises notification triage through the "triage" service action and NotifTriage. The tests
 * cover how settings are merged and cleaned, how the digest alarm is armed or cancelled, how quiet
 * apps are held unless a VIP matches, how the held list is capped and how the digest counts only
 * items newer than its last look. The last test feeds built StatusBarNotifications to
 * DrivingAnnouncer and checks which are spoken and which get a card.
 */
package ai.fendetro.lumen

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Process
import android.service.notification.StatusBarNotification
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TriageTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Sends {"set": set} and returns the reply's "data". JSONObject.put with a null value removes
     * the key, so triage(null) sends an empty request, which only reads the settings.
     */
    private fun triage(set: JSONObject?) = ServiceActions.run(app, "triage", JSONObject().put("set", set)).getJSONObject("data")
    /**
     * Only the package, label, sender and timestamp vary between tests; the other Parsed fields
     * are fixed strings.
     */
    private fun held(app: String, label: String, who: String, at: Long) =
        NotifHygiene.Parsed("k", app, label, who, who, "t", who, "text", at)

    @Test fun triageMergesSettingsAndArmsTheDigest() {
        // Worked input: " Ann " is trimmed, and the duplicate "Ann" and the blank entry are
        // dropped. "9:05" is padded to "09:05", which makes the later "09:05" a duplicate. "25:00"
        // and "7:5" are rejected, which leaves 09:05 and 18:00.
        val d = triage(JSONObject().put("vips", JSONArray(listOf(" Ann ", "Ann", ""))).put("quiet", JSONArray(listOf("com.chat")))
            .put("digestTimes", JSONArray(listOf("9:05", "25:00", "7:5", "18:00", "09:05"))))
        assertEquals("""{"vips":["Ann"],"quiet":["com.chat"],"digestTimes":["09:05","18:00"]}""", d.toString())
        // Two digest times still give exactly one alarm: only the next one is armed, aimed at
        // DigestReceiver.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(ComponentName(app, DigestReceiver::class.java), shadowOf(alarm.operation).savedIntent.component)
        assertTrue(alarm.isAllowWhileIdle && alarm.type == AlarmManager.RTC_WAKEUP)
        // a partial set keeps the rest; no set only reads
        assertEquals("""{"vips":["Ann"],"quiet":["com.mail"],"digestTimes":["09:05","18:00"]}""",
            triage(JSONObject().put("quiet", JSONArray(listOf("com.mail")))).toString())
        // With no "set", the stored quiet list from the previous call comes back unchanged.
        assertEquals("""["com.mail"]""", triage(null).getJSONArray("quiet").toString())
        // no digest times: the alarm is cancelled
        triage(JSONObject().put("digestTimes", JSONArray()))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun scheduleNextArmsTheNearestTimeRollingPastOnesToTomorrow() {
        // Seconds and nanos are zeroed because HH:mm keeps only minutes, so the expected instant
        // matches what the code can rebuild from the string.
        val now = ZonedDateTime.now().withSecond(0).withNano(0)
        fun hhmm(h: Long) = now.plusHours(h).format(DateTimeFormatter.ofPattern("HH:mm"))
        fun armed(vararg hours: Long): Long {
            triage(JSONObject().put("digestTimes", JSONArray(hours.map { hhmm(it) })))
            return alarms.scheduledAlarms.single().triggerAtMs
        }
        // Times at now-1h, +5h and +2h: the earliest one still ahead, +2h, is armed.
        assertEquals(now.plusHours(2).toInstant().toEpochMilli(), armed(-1, 5, 2))
        // A time that has already passed today rolls to tomorrow: -1h + 24h = +23h.
        assertEquals(now.plusHours(23).toInstant().toEpochMilli(), armed(-1))
    }

    @Test fun quietAppsAreHeldUnlessFromAVip() {
        triage(JSONObject().put("vips", JSONArray(listOf("ann"))).put("quiet", JSONArray(listOf("com.chat"))))
        assertTrue(NotifTriage.shouldHold(app, "com.chat", "Bob", "Hello"))
        // The VIP "ann" matches case-insensitively inside the sender "Joanna", so the message is
        // not held.
        assertFalse(NotifTriage.shouldHold(app, "com.chat", "Joanna", "Hello"))     // VIP as a substring of the sender
        assertFalse(NotifTriage.shouldHold(app, "com.chat", "Bob", "re: ANN's party")) // or of the title
        // A package that is not in the quiet list is never held, whoever sends it.
        assertFalse(NotifTriage.shouldHold(app, "com.mail", "Bob", "Hello"))
    }

    @Test fun heldNotificationsAreCappedNewestFirst() {
        // Records 205 items stamped 0 to 204 seconds after the epoch, sender p0 to p204.
        repeat(205) { NotifTriage.recordHeld(app, held("com.chat", "Chat", "p$it", 1000L * it)) }
        val h = NotifTriage.readHeld(app)
        // The cap of 200 keeps the newest first, so p204 is at index 0, p5 is at index 199, and p0
        // to p4 are dropped.
        assertEquals(200, h.length())
        assertEquals("p204", h.getJSONObject(0).getString("who"))
        assertEquals("p5", h.getJSONObject(199).getString("who"))
        // 204 × 1000 ms = 3 min 24 s after the epoch; "at" is stored as an ISO-8601 UTC instant.
        assertEquals("1970-01-01T00:03:24Z", h.getJSONObject(0).getString("at"))
    }

    @Test fun digestCountsOnlyWhatIsNew() {
        val now = System.currentTimeMillis()
        // 25 hours old, so the first digest's look-back leaves it out of the count.
        NotifTriage.recordHeld(app, held("com.old", "Old", "a", now - 25 * 3600_000L))  // before the first look-back
        for ((pkg, label) in listOf("com.chat" to "Chat", "com.mail" to "Mail", "com.chat" to "Chat"))
            NotifTriage.recordHeld(app, held(pkg, label, "b", now - 3600_000L))
        NotifTriage.postDigest(app)
        val n = nm.allNotifications.single()
        assertEquals("Notification digest", n.extras.getString(Notification.EXTRA_TITLE))
        // Three items from an hour ago are grouped by label, Chat 2 and Mail 1, and the
        // 25-hour-old item is left out.
        assertEquals("3 held: Chat 2, Mail 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // A second digest with nothing newer than the last one posts no notification at all.
        NotifTriage.postDigest(app)
        assertTrue(nm.allNotifications.isEmpty())
        // The label is empty, so the digest falls back to the package name. The timestamp is a
        // second ahead, so the item is surely newer than the previous digest.
        NotifTriage.recordHeld(app, held("com.mail", "", "c", System.currentTimeMillis() + 1000))
        NotifTriage.postDigest(app)
        assertEquals("1 held: com.mail 1", nm.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    private fun chat(pkg: String, who: String, category: String? = null) = StatusBarNotification(pkg, pkg, who.hashCode(), null, 1, 1, 0,
        Notification.Builder(app, "c").setContentTitle(who).setContentText("hi").setCategory(category).build(),
        Process.myUserHandle(), System.currentTimeMillis())
    private fun onMessage(sbn: StatusBarNotification) = DrivingAnnouncer.onMessage(app, sbn, NotifHygiene.parse(app, sbn))

    @Test fun drivingAnnouncesEachSenderOnceInTheWindow() {
        // the announcer keeps one speech engine for the process: start this test without one
        fun field(f: String) = DrivingAnnouncer::class.java.getDeclaredField(f).apply { isAccessible = true }
        // pendingSpeech is emptied too, so no phrase queued by an earlier test plays when this
        // test's engine reports ready.
        field("tts").set(null, null); field("ttsReady").set(null, false); (field("pendingSpeech").get(null) as ArrayList<*>).clear()
        // With driving mode off, no speech engine is even created.
        onMessage(chat("com.whatsapp", "Quinn"))                     // driving mode is off
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        Driving.set(app, true)
        onMessage(chat("com.whatsapp", "Quinn"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)   // the engine is ready: queued phrase plays
        // This differs from the first sender only in case and arrives within the window, so it is
        // neither spoken nor carded again.
        onMessage(chat("com.whatsapp", "QUINN"))                     // same sender within two minutes
        onMessage(chat("org.example.app", "Rae"))                    // not a chat app
        // A package outside the chat list still counts when its notification has CATEGORY_MESSAGE.
        onMessage(chat("org.example.sms", "Sol", Notification.CATEGORY_MESSAGE))
        // The app's own notifications are ignored even with the message category.
        onMessage(chat(app.packageName, "Me", Notification.CATEGORY_MESSAGE))
        assertEquals(listOf("Message from Quinn on com.whatsapp", "Message from Sol on org.example.sms"), tts.spokenTextList)
        val cards = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(setOf("Message from Quinn", "Message from Sol"), cards.toSet())
        // The first posted card carries two actions.
        assertEquals(2, nm.allNotifications[0].actions.size)
    }
}
