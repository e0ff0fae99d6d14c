/*
 * Calls ServiceActions.run by method name and checks the JSON it returns: a "data" object on
 * success or an "error" string otherwise. It covers location and parking, health, battery,
 * settings, vault, notification, triage, live-update and screen methods. Permissions and
 * system-service values are set up through Robolectric shadows before each call. The Health
 * Connect read test runs under the HealthConnectStandIn shadow with the androidx client
 * instrumented, so records can be inserted and read in-process.
 */
package ai.fendetro.lumen

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ServiceActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun run(method: String, args: JSONObject = JSONObject()) = ServiceActions.run(app, method, args)
    /**
     * getString throws when there is no "error" key, so a call that unexpectedly succeeds fails
     * the test.
     */
    private fun error(method: String, args: JSONObject = JSONObject()) = run(method, args).getString("error")

    @Test fun drivingParkingAndLocation() {
        Driving.set(app, true)
        assertTrue(Driving.on(app))
        // Driving mode is on, but no location permission has been granted yet.
        assertEquals("location permission is off", error("location"))
        Driving.rememberPark(app)
        // rememberPark ran without permission, so no spot is expected.
        assertEquals("no parking spot saved", error("parked"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // 1_700_000_000_000 ms is the instant 2023-11-14T22:13:20Z asserted below.
            latitude = 52.5; longitude = 13.4; accuracy = 8f; time = 1_700_000_000_000L })
        val fix = run("location").getJSONObject("data")
        // Accuracy is expected as the Int 8, not the float 8.0, since list equality compares boxed
        // types.
        assertEquals(listOf(52.5, 13.4, 8, "2023-11-14T22:13:20Z"), listOf(fix["lat"], fix["lon"], fix["accuracy"], fix["at"]))
        Driving.rememberPark(app)
        val spot = run("parked").getJSONObject("data")
        // The second rememberPark, now with a fix, stores the last known position.
        assertEquals(listOf(52.5, 13.4), listOf(spot["lat"], spot["lon"]))
    }

    @Test fun healthReportsTheOverviewAndRefusesReadsWithoutHealthConnect() {
        val o = run("health").getJSONObject("data")
        assertFalse(o.getBoolean("healthConnect") || o.getBoolean("control"))
        assertTrue(o.getJSONArray("missing").toString().contains("\"CAMERA\""))
        // " Steps " is accepted after trimming and case folding and fails only on permission. The
        // unknown kind below fails as bad_args instead, even without permission.
        assertEquals("health permission needed", error("health", JSONObject().put("what", " Steps ")))
        assertEquals("bad_args", error("health", JSONObject().put("what", "heart")))
    }

    /**
     * Instrumenting the androidx package lets the shadow replace Health Connect classes.
     */
    @Config(shadows = [HealthConnectStandIn::class], instrumentedPackages = ["androidx.health.connect.client"])
    @Test fun healthReadsTodaysStepsAndLastNightsSleepFromHealthConnect() {
        val now = Instant.now()
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        // Each steps record lasts 1 ms from the given instant.
        fun steps(at: Instant, n: Long) = StepsRecord(at, null, at.plusMillis(1), null, n, Metadata.manualEntry())
        fun sleep(endedHoursAgo: Long) = SleepSessionRecord(now.minus(Duration.ofHours(endedHoursAgo + 8)), null,
            now.minus(Duration.ofHours(endedHoursAgo)), null, Metadata.manualEntry())
        runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(listOf(
            steps(midnight, 1200), steps(midnight.plusMillis(1), 300), steps(midnight.minusSeconds(3600), 9000), sleep(1), sleep(25))) }
        assertEquals("health permission needed", error("health", JSONObject().put("what", "today")))
        // Granting every permission in HealthData.PERMISSIONS unlocks the read.
        HealthConnectStandIn.granted += HealthData.PERMISSIONS
        val d = run("health", JSONObject().put("what", "today")).getJSONObject("data")
        assertEquals(1500L, d.getLong("steps"))
        val night = d.getJSONObject("sleep")
        assertEquals(listOf(480L, now.minus(Duration.ofHours(1)).toString()), listOf(night["minutes"], night["end"]))
        assertEquals("health_connect", Powers.steps(app)["source"])
    }

    @Test fun deviceAndDataMethods() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            // A negative capacity is expected to report level 0.
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, -5); setIsCharging(true) }
        val b = run("battery").getJSONObject("data")
        assertEquals(listOf(0, true), listOf(b["level"], b["charging"]))
        // No accessibility instance is set in this test, so screen control reads false.
        assertEquals(false, run("settings").getJSONObject("data")["screenControl"])
        assertEquals("no vault chosen", error("vaultList"))
        assertEquals("no vault chosen", error("vaultWrite", JSONObject().put("path", "a").put("text", "b")))
        // No notification listener is enabled in this test.
        assertEquals("needs_access", error("notifReplyTargets"))
        assertTrue(run("triage").getJSONObject("data").has("quiet"))
        // LiveUpdates takes the update's id under its own key and answers under it too.
        assertTrue(run("live", JSONObject().put("", "trip").put("title", "Trip").put("text", "Boarding")).getBoolean(""))
        // The live call posts exactly one notification.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertEquals("screen control is off", error("fly"))
    }
}
