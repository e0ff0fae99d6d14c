/*
 * Tests local rules end to end. Rules are stored through ServiceActions or LocalRules.handle,
 * fired by broadcasts to LocalRuleReceiver, by Wi-Fi capability changes or by the car hook, and
 * their effect is read back from AudioManager. rule() makes the one shape used throughout: an id,
 * a when clause and a single setting step that sets music volume to a percent. Effects may land
 * after the triggering call returns, so most checks poll with waitFor instead of asserting once.
 */
package ai.fendetro.lumen

import android.Manifest
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.media.AudioManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)

    /**
     * Sends an explicit broadcast to the receiver, always tagged with rule id "wake"; idling the
     * main looper delivers it before the method returns.
     */
    private fun alarm(action: String, endMs: Long = 0) {
        app.sendBroadcast(Intent(action).setClass(app, LocalRuleReceiver::class.java).putExtra("endMs", endMs).putExtra("id", "wake"))
        ShadowLooper.idleMainLooper()
    }

    /**
     * when is a Kotlin keyword, hence the backticks; the volume goes in as a string.
     */
    private fun rule(id: String, `when`: JSONObject, volume: Int) = JSONObject().put("id", id).put("when", `when`)
        .put("steps", JSONArray().put(JSONObject().put("tool", "setting").put("args", JSONObject().put("name", "volume").put("value", "$volume"))))

    @Test fun meetingSilenceAlarmsSetVibrateAndRestoreTheRinger() {
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        LocalRules.handle(app, JSONObject().put("meetingSilence", true))
        // endMs is now. The ringer was set to normal above, and that is what the end alarm is
        // expected to restore.
        alarm(LocalRules.ACTION_MEETING_START, System.currentTimeMillis())
        waitFor { audio.ringerMode == AudioManager.RINGER_MODE_VIBRATE }
        alarm(LocalRules.ACTION_MEETING_END)
        waitFor { audio.ringerMode == AudioManager.RINGER_MODE_NORMAL }
    }

    @Test fun handleStoresCleanRulesAndArmsOneAlarmPerTimedRule() {
        // The blank id " " is expected to become "rule-1" and the rule without a when clause to be
        // dropped, leaving three rules.
        val set = JSONArray().put(rule(" ", JSONObject().put("time", "07:30"), 10)).put(JSONObject().put("id", "no-when"))
            .put(rule("car", JSONObject().put("car", "on"), 10)).put(rule("late", JSONObject().put("time", "22:05").put("days", "weekends"), 10))
        val r = ServiceActions.run(app, "localRules", JSONObject().put("set", set)).getJSONObject("data").getJSONArray("rules")
        assertEquals(listOf("rule-1", "car", "late"), (0 until r.length()).map { r.getJSONObject(it).getString("id") })
        // Only the two time rules schedule alarms; the car rule does not.
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        val tooMany = JSONArray().apply { repeat(51) { put(rule("r$it", JSONObject().put("car", "on"), 10)) } }
        // The 51 rules are refused, and the three stored earlier stay in place.
        assertEquals("at most 50 rules", LocalRules.handle(app, JSONObject().put("set", tooMany)).getString("error"))
        assertEquals(3, LocalRules.list(app).length())
    }

    @Test fun wifiJoinLeaveAndTheCarRunMatchingRules() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Converts a percent to a volume index: with a maximum of 15, 50 gives round(7.5) = 8.
        fun volumeBecomes(pct: Int) = waitFor { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == Math.round(max * pct / 100f) }
        fun wifi(ssid: String) = LocalRules.handleWifiCaps(app, NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setTransportInfo(WifiInfo.Builder().setSsid(ssid.toByteArray()).build()).build())
        // The join rule's SSID has a trailing space and the leave rule's differs in case from
        // "home", yet both are expected to match the network "Home".
        LocalRules.handle(app, JSONObject().put("set", JSONArray().put(rule("home", JSONObject().put("wifi", "join").put("ssid", "home "), 50))
            .put(rule("out", JSONObject().put("wifi", "leave").put("ssid", "Home"), 20))
            .put(rule("car", JSONObject().put("car", "on"), 80)).put(rule("wake", JSONObject().put("time", "06:00"), 100))))
        // Volume 1 matches none of the rule targets, so any rule that ran would show.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        // The time alarm carries the rule id under "id"; the receiver reads it under its own key and runs nothing.
        alarm(LocalRules.ACTION_TIME_RULE)
        // Nothing is expected to change, so there is nothing to poll for; the fixed wait gives a
        // wrongly run rule time to show.
        Thread.sleep(300)
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Starts from no Wi-Fi, so "Home" next is expected to count as a join, and "Office" after
        // it as leaving Home.
        LocalRules.handleWifiLost(app)
        wifi("Home")
        volumeBecomes(50)
        wifi("Office")
        volumeBecomes(20)
        LocalRules.onCar(app, true)
        volumeBecomes(80)
    }

    @Test fun timeAlarmHoldsTheBroadcastUntilItsRuleHasRun() {
        LocalRules.handle(app, JSONObject().put("set", JSONArray().put(rule("wake", JSONObject().put("time", "06:00"), 100))))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        // A hand-built PendingResult lets the test see when the receiver calls finish().
        val pending = BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0)
        // The receiver reads the rule id under its own key, "".
        LocalRuleReceiver().apply { setPendingResult(pending) }.onReceive(app, Intent(LocalRules.ACTION_TIME_RULE).putExtra("", "wake"))
        // The future completes on finish(), and get waits at most five seconds before throwing.
        // The volume check therefore runs only after the receiver has let the broadcast go.
        Shadow.extract<ShadowBroadcastPendingResult>(pending).future.get(5, TimeUnit.SECONDS)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
