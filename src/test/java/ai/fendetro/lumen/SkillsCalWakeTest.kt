/*
 * Tests rules triggered by charging, batched screen steps, saved skills, calendar access, and the
 * WakeService foreground notification in driving mode. Music volume, read through volume() against
 * max, is the visible effect of rule and skill steps. call() parses its args from a JSON string so
 * step lists can be written inline. HostCalendar is registered under CalendarContract.AUTHORITY
 * and keeps inserts in memory so the calendar test can inspect them. The tests touch process-wide
 * state (LocalRules' monitorsStarted flag, LumenAccess.instance and WakeService.instance) and set
 * or check it explicitly.
 */
package ai.fendetro.lumen

import android.Manifest
import android.app.Notification
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SkillsCalWakeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)
    private val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    private fun volume() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
    private fun call(method: String, args: String) = ServiceActions.run(app, method, JSONObject(args))

    /** The host's calendar: calendar 1 read-only, 2 writable (the argument is the lowest access level asked for); events are served as instances. */
    class HostCalendar : ContentProvider() {
        // Kept in insertion order. An event's index plus one is both its id in queries and the id
        // in the URI that insert returns.
        val events = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, sort: String?): Cursor =
            if (uri.pathSegments[0] == "calendars") MatrixCursor(arrayOf("_id")).apply {
                // With a first argument of "500" only calendar 2 (700) is returned; with "200"
                // both are.
                listOf(1L to 200, 2L to 700).filter { it.second >= args!![0].toInt() }.forEach { addRow(arrayOf(it.first)) }
            } else MatrixCursor(cols).apply {
                events.forEachIndexed { i, e ->
                    addRow(cols!!.map { when (it) { "event_id" -> i + 1; "begin" -> e.get("dtstart"); "end" -> e.get("dtend"); else -> e.get(it) } })
                }
            }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            events.add(values!!); return ContentUris.withAppendedId(uri, events.size.toLong())
        }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, sel: String?, args: Array<String>?) = 0
    }

    @Test fun chargingRuleRunsItsSteps() {
        // LumenApp has started; its monitors are registered once per process, and the runner
        // reuses the process, so the flag is cleared for this application to register them.
        (LocalRules::class.java.getDeclaredField("monitorsStarted").apply { isAccessible = true }
            .get(null) as AtomicBoolean).set(false)
        call("localRules", """{"set":[{"id":"plug","when":{"charging":"on"},"steps":[
            {"tool":"setting","args":{"name":"volume","value":"100"}},
            {"tool":"launch_app","args":{"link":"https://example.com/road"}}]}]}""")
        // Volume must start below max so the rule's change can be seen.
        assertTrue(volume() < max)
        // Plugging in power is the trigger for the "charging on" rule.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        var started: Intent? = null
        for (i in 0 until 500) {   // the rule runs on its worker; Apps.launch posts to the main looper
            shadowOf(Looper.getMainLooper()).idle()
            // Allows up to 500 rounds of 10 ms, about five seconds, before started stays null and
            // !! fails.
            started = shadowOf(app).nextStartedActivity ?: run { Thread.sleep(10); null }
            if (started != null) break
        }
        assertEquals("https://example.com/road", started!!.dataString)
        // Both steps ran: the link was opened and the volume reached max.
        assertEquals(max, volume())
    }

    @Test fun screenDoAndSkillsStopAtTheFailingStep() {
        // With no LumenAccess instance, screen control is off.
        assertEquals("screen control is off", call("screenDo", """{"steps":[]}""").getString("error"))
        // Setting an instance turns screen control on; the finally block clears it so other tests
        // see it off.
        LumenAccess.instance = LumenAccess()
        try {
            // "{v}" is filled from params, so the first step sets volume 100. "warp" has no value
            // and fails, so the third step, volume 0, must not run.
            val r = call("screenDo", """{"params":{"v":"100"},"steps":[
                {"tool":"setting","args":{"name":"volume","value":"{v}"}},
                {"tool":"setting","args":{"name":"warp"}},
                {"tool":"setting","args":{"name":"volume","value":"0"}}]}""")
            assertFalse(r.getBoolean("ok"))
            assertEquals("batch", r.getString("label"))
            // Two step results come back: the one that ran and the one that failed.
            assertEquals(2, r.getJSONArray("steps").length())
            // Volume stayed at max, so the step after the failure did not run.
            assertEquals(max, volume())

            assertFalse(call("skillRun", """{"name":"nope"}""").getBoolean("ok"))
            Skills.save(app, "hush", JSONArray("""[{"tool":"setting","args":{"name":"volume","value":"{v}"}}]"""))
            // Expects "hush" to be the only saved skill.
            assertEquals(JSONArray("[\"hush\"]").toString(), call("skillList", "{}").getJSONArray("data").toString())
            // The saved step runs with v = "0".
            assertTrue(call("skillRun", """{"name":"hush","params":{"v":"0"}}""").getBoolean("ok"))
            assertEquals(0, volume())
        } finally { LumenAccess.instance = null }
    }

    @Test fun calendarAddsAndListsEvents() {
        val cal = Robolectric.setupContentProvider(HostCalendar::class.java, CalendarContract.AUTHORITY)
        val add = """{"title":"Dentist","start":"2030-01-02T09:00:00Z","where":"Main St"}"""
        // Before calendar permissions are granted, both adding and listing fail.
        assertFalse(call("calendarAdd", add).getBoolean("ok"))
        assertFalse(call("calendarEvents", "{}").getBoolean("ok"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        assertEquals("title is required", call("calendarAdd", """{"start":"2030-01-02T09:00:00Z"}""").getString("error"))
        assertEquals("start is required", call("calendarAdd", """{"title":"Dentist"}""").getString("error"))

        assertTrue(call("calendarAdd", add).getBoolean("ok"))
        // The event goes into calendar 2, the writable one, not read-only calendar 1.
        assertEquals(2L, cal.events[0].getAsLong("calendar_id"))
        val e = call("calendarEvents", """{"from":"2030-01-01T00:00:00Z","to":"2030-01-03T00:00:00Z"}""")
            .getJSONArray("data").getJSONObject(0)
        assertEquals("Dentist", e.getString("title"))
        // No end was given, so the event is expected to last one hour: 09:00 to 10:00.
        assertEquals("2030-01-02T10:00:00Z", e.getString("end"))
        assertEquals("Main St", e.getString("where"))
    }

    @Test fun drivingModeWakesTheServiceAndShowsIt() {
        WakeService.setEnabled(app, true)
        // Clears earlier starts so the next started service is the one Driving.set asks for.
        shadowOf(app).clearStartedServices()
        Driving.set(app, true)
        val intent = shadowOf(app).nextStartedService
        assertEquals(WakeService::class.java.name, intent.component!!.className)
        // create and startCommand run the service so it posts its foreground notification.
        val svc = Robolectric.buildService(WakeService::class.java, intent).create().startCommand(0, 1)
        fun text() = shadowOf(svc.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)
        assertEquals("Driving mode is on", text())
        Driving.set(app, false)
        // Turning driving off changes the notification text.
        assertFalse(text() == "Driving mode is on")

        WakeService.setEnabled(app, false)
        assertEquals(WakeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        svc.destroy()
        // Destroying the service clears its static instance.
        assertNull(WakeService.instance)
    }
}
