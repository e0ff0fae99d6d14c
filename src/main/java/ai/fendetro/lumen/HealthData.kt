/*
 * Reads step and sleep data from Health Connect and builds a JSON snapshot of which phone
 * capabilities the app holds. Every Health Connect read follows the same path: check that the SDK
 * is available, get the client, check the granted permissions inside runBlocking, then call the
 * private readers readSteps or readLastSleep. Because of runBlocking, each public call blocks its
 * calling thread until the reads finish. Failures come back as false, null or an error JSON, so
 * callers never see exceptions from here.
 */
package ai.fendetro.lumen

import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

object HealthData {
    // the Health Connect read permissions Lumen asks for: steps and sleep
    val READ_STEPS = HealthPermission.getReadPermission(StepsRecord::class)
    val READ_SLEEP = HealthPermission.getReadPermission(SleepSessionRecord::class)
    /**
     * PERMISSIONS is both the default for hasPermissions and what a "today" query requires, so
     * adding a record type here makes both of them require it.
     */
    val PERMISSIONS = setOf(READ_STEPS, READ_SLEEP)

    /** whether the Health Connect SDK is present and usable on this phone. */
    fun available(ctx: Context): Boolean = try {
        // Any exception while probing the SDK counts as unavailable.
        HealthConnectClient.getSdkStatus(ctx) == HealthConnectClient.SDK_AVAILABLE
    } catch (e: Exception) { false }

    /** whether every permission in [needed] (default: all we ever read) is granted. */
    fun hasPermissions(ctx: Context, needed: Set<String> = PERMISSIONS): Boolean {
        // Checking availability first skips getOrCreate when the SDK is absent, so a false here
        // looks the same whether the SDK is missing or a grant is.
        if (!available(ctx)) return false
        return try {
            val client = HealthConnectClient.getOrCreate(ctx)
            val granted = runBlocking { client.permissionController.getGrantedPermissions() }
            // An empty needed set always passes containsAll.
            granted.containsAll(needed)
        } catch (e: Exception) { false }
    }

    /** just the step-count permission. */
    fun hasStepsPermission(ctx: Context): Boolean = hasPermissions(ctx, setOf(READ_STEPS))

    /** steps since local midnight. null = not readable right now (SDK missing,
     *  no step permission, or any error). */
    fun stepsToday(ctx: Context): Long? {
        if (!available(ctx)) return null
        return try {
            val client = HealthConnectClient.getOrCreate(ctx)
            runBlocking {
                val granted = client.permissionController.getGrantedPermissions()
                // Returning null rather than 0 lets callers tell "cannot read" apart from a real
                // count of zero steps.
                if (!granted.contains(READ_STEPS)) return@runBlocking null
                readSteps(client)
            }
        } catch (e: Exception) { null }
    }

    // capability snapshot — every thing Lumen can do, at a glance, so the
    // phone can point at exactly what's left to wire on
    fun overview(ctx: Context): JSONObject {
        // If the power service is missing, pm is null and the battery flag below reports false.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // runtime permissions still not granted, by short name
        val missing = arrayOf(
            android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_SMS,
            android.Manifest.permission.SEND_SMS, android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_PHONE_STATE,
        ).filter { ContextCompat.checkSelfPermission(ctx, it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
            .map { it.substringAfterLast('.') }
        // The missing list holds short names such as CAMERA, cut after the last dot. Nullable
        // lookups are compared with == true, so an absent service reports false. The assistant
        // role is only queried on Android 10 (Q) and up, because RoleManager exists only from that
        // level.
        return JSONObject()
            .put("assistant", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ctx.getSystemService(RoleManager::class.java)
                    ?.isRoleHeld(RoleManager.ROLE_ASSISTANT) == true)
            .put("control", LumenAccess.instance != null)
            .put("notifications", NotificationAccess.enabled(ctx))
            .put("wake", WakeService.enabled(ctx))
            .put(
                "samsung",
                Build.MANUFACTURER.equals("samsung", ignoreCase = true),
            )
            .put("wakeRunning", WakeService.instance != null)
            .put("installs", ctx.packageManager.canRequestPackageInstalls())
            .put("battery", pm?.isIgnoringBatteryOptimizations(ctx.packageName) == true)
            .put("dnd", (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.isNotificationPolicyAccessGranted == true)
            .put("systemSettings", Settings.System.canWrite(ctx))
            .put("healthConnect", hasPermissions(ctx))
            // which permissions are still off, so the phone can say exactly what to grant
            .put("missing", org.json.JSONArray(missing))
            .put("version", try {
                // If versionName is null or the lookup throws, the version reads as an empty
                // string.
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
            } catch (_: Exception) { "" })
            // driving mode: on + auto pair
            .put("driving", Driving.on(ctx))
            .put("drivingAuto", Driving.auto(ctx))
            // wake screen-off setting + OTP auto-copy and call-card toggles
            .put("wakeScreenOff", WakeService.screenOff(ctx))
            .put("otpCopy", NotifPrefs.otpCopy(ctx))
            .put("callCard", NotifPrefs.callCard(ctx))
    }

    // parameterized read. fails soft with a clear reason instead of throwing,
    // so a missing grant is just information
    fun query(ctx: Context, what: String): JSONObject {
        // Input is trimmed and lowercased, so " Steps " becomes steps. Any other word returns
        // bad_args before Health Connect is touched.
        val key = when (what.trim().lowercase()) {
            "today", "steps", "sleep" -> what.trim().lowercase()
            else -> return LumenAccess.err("bad_args")
        }
        // For example, "sleep" needs only READ_SLEEP, while "today" needs both and returns both.
        val need = when (key) {
            "steps" -> setOf(READ_STEPS); "sleep" -> setOf(READ_SLEEP); else -> PERMISSIONS
        }
        // An absent SDK reports the same message as a missing grant.
        if (!available(ctx)) return LumenAccess.err("health permission needed")
        return try {
            val client = HealthConnectClient.getOrCreate(ctx)
            runBlocking {
                if (!client.permissionController.getGrantedPermissions().containsAll(need))
                    return@runBlocking LumenAccess.err("health permission needed")
                val out = JSONObject()
                if (key != "sleep") out.put("steps", readSteps(client))
                // For "today" both keys are set. sleep becomes JSONObject.NULL when no session
                // qualifies, so the key is always present.
                if (key != "steps") out.put("sleep", readLastSleep(client) ?: JSONObject.NULL)
                JSONObject().put("ok", true).put("data", out)
            }
        } catch (_: SecurityException) {
            // A SecurityException returns the error without logging; any other exception is logged
            // through Telemetry first and gets the same message.
            LumenAccess.err("health permission needed")
        } catch (e: Exception) {
            Telemetry.warn("health", "read failed: ${e.message}")
            LumenAccess.err("health permission needed")
        }
    }

    private suspend fun readSteps(client: HealthConnectClient): Long {
        val end = Instant.now()
        // Start is local midnight in the system zone. At 09:30, for example, the aggregate covers
        // 9.5 hours.
        val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        // If now is not after midnight, 0 is returned and the aggregate is skipped, since the
        // range would be empty or reversed.
        if (!end.isAfter(start)) return 0L
        val agg = client.aggregate(
            AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
        )
        // A result without the metric counts as zero steps.
        return agg[StepsRecord.COUNT_TOTAL] ?: 0L
    }

    // last night's sleep = the latest-ending session that ended in the last 18h,
    // looked up within the last 36h
    private suspend fun readLastSleep(client: HealthConnectClient): JSONObject? {
        val endCap = Instant.now()
        // For example, at 10:00 sessions are fetched from 22:00 two days earlier. Only those
        // ending between 16:00 yesterday and 10:00 today qualify, and the latest-ending one wins.
        val since = endCap.minusSeconds(18 * 3600L)
        val res = client.readRecords(
            ReadRecordsRequest(SleepSessionRecord::class,
                TimeRangeFilter.between(endCap.minusSeconds(36 * 3600L), endCap))
        )
        val last = res.records
            .filter { !it.endTime.isBefore(since) && !it.endTime.isAfter(endCap) }
            .maxByOrNull { it.endTime } ?: return null
        // toMinutes truncates partial minutes, and coerceAtLeast keeps a reversed session from
        // reporting negative minutes.
        val mins = Duration.between(last.startTime, last.endTime).toMinutes()
        return JSONObject().put("start", last.startTime.toString())
            .put("end", last.endTime.toString())
            .put("minutes", mins.coerceAtLeast(0))
    }
}
