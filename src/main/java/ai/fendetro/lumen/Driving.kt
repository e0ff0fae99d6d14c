/*
 * Keeps the driving-mode flag and a saved parking spot in the private "lumen" preferences. set()
 * writes the flag, then nudges WakeService so a running instance re-reads it. rememberPark()
 * checks the location grant and lets only one caller through at a time. storeFix() takes a fresh
 * fix on Android 11+ or falls back to the newest last-known fix, and saves it as JSON under
 * "parked". parked() reads that JSON back as an {ok, data} reply, or an error when it is missing
 * or unreadable.
 */
package ai.fendetro.lumen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// Driving mode: the on/off state plus a best-effort "where did I park" location fix.
object Driving {
    private fun prefs(c: Context) = c.getSharedPreferences("lumen", Context.MODE_PRIVATE)

    /**
     * Off by default until set() has run at least once.
     */
    fun on(c: Context) = prefs(c).getBoolean("driving", false)

    // Auto-enable preference; on by default.
    fun auto(c: Context) = prefs(c).getBoolean("drivingAuto", true)

    fun setAuto(c: Context, v: Boolean) = prefs(c).edit().putBoolean("drivingAuto", v).apply()

    fun set(c: Context, v: Boolean) {
        prefs(c).edit().putBoolean("driving", v).apply()
        Telemetry.info("driving", if (v) "driving mode on" else "driving mode off")
        // When the wake service is enabled but has no live instance, setEnabled(true) is called
        // again so driving mode has a service to react to; any exception is swallowed so the
        // preference write still stands.
        if (v && WakeService.enabled(c) && WakeService.instance == null) try { WakeService.setEnabled(c, true) } catch (_: Exception) {}
        WakeService.instance?.recheck()   // let the running service pick up the new driving state now
    }

    /**
     * Volatile so the reset in finally is seen by the next caller's synchronized check.
     */
    @Volatile private var parking = false

    // Store where the car is parked. Runs on the calling thread and may wait
    // up to 20 s for a fresh fix. It only stores if a fix was actually
    // obtained, so a failure never overwrites a spot saved earlier. Needs
    // ACCESS_FINE_LOCATION (or coarse) granted.
    fun rememberPark(ctx: Context) {
        val app = ctx.applicationContext
        // No spot is ever saved without the grant.
        if (!locationAllowed(app)) {
            Telemetry.info("driving", "parking spot skipped: location permission is off")
            return
        }
        // An early return here happens before the try, so the finally does not clear the flag that
        // the in-flight caller still owns.
        synchronized(this) { if (parking) return; parking = true }   // one fix at a time
        try { storeFix(app) } catch (_: Exception) {
        } finally {
            parking = false
        }
    }

    // The saved parking spot, read back for the "where did I park" tool.
    fun parked(ctx: Context): JSONObject {
        val raw = prefs(ctx).getString("parked", null)
            ?: return LumenAccess.err("no parking spot saved")
        // A corrupt stored string gets the same reply as no spot at all.
        val o = try { JSONObject(raw) } catch (_: Exception) { return LumenAccess.err("no parking spot saved") }
        if (!o.has("lat") || !o.has("lon")) return LumenAccess.err("no parking spot saved")
        // Reply shape is {ok:true, data:{lat, lon, accuracy, at}}; "at" is the stored save time
        // "t", and optLong yields 0 if it is absent.
        return JSONObject().put("ok", true).put("data", JSONObject()
            .put("lat", o.getDouble("lat"))
            .put("lon", o.getDouble("lon"))
            .put("accuracy", o.optDouble("accuracy"))
            .put("at", o.optLong("t")))
    }

    // Either FINE or COARSE is enough: a parking spot saved at network/cell
    // accuracy is still a useful spot.
    private fun locationAllowed(ctx: Context) =
        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun storeFix(ctx: Context) {
        if (!locationAllowed(ctx)) return   // the caller already vetted this; guard anyway
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return
        // Prefer a fresh fix so "where did I park" reflects now; fall back to the last known one.
        val fresh = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) currentFix(lm) else null
        // getCurrentLocation exists only from API 30, so older devices always go straight to the
        // last-known fix.
        val loc: Location? = fresh ?: lastKnown(lm)
        if (loc == null) {
            Telemetry.info("driving", "no parking fix")
            return
        }
        val o = JSONObject()
            .put("lat", loc.latitude).put("lon", loc.longitude)
            .put("accuracy", loc.accuracy).put("t", System.currentTimeMillis())
        // apply() writes asynchronously; a later parked() in the same process still sees the new
        // value.
        prefs(ctx).edit().putString("parked", o.toString()).apply()
        Telemetry.info("driving", "saved a parking spot")
    }

    private fun currentFix(lm: LocationManager): Location? {
        // Any locatable provider, preferring fused positioning and Criteria matching.
        val provider = bestProvider(lm) ?: return null
        val latch = CountDownLatch(1)
        // Written on the executor thread; the latch countDown/await pair makes that write visible
        // here before it is returned.
        var fresh: Location? = null
        val ex = Executors.newSingleThreadExecutor()
        val cancel = CancellationSignal()
        try {
            // The callback may deliver null, which counts down the latch just like a real fix.
            lm.getCurrentLocation(provider, cancel, ex) { loc -> fresh = loc; latch.countDown() }
            // Wait up to 20 s for a fix; on timeout cancel the request so it
            // can't keep the GPS radio warm.
            if (!latch.await(20, TimeUnit.SECONDS)) cancel.cancel()
        } catch (_: Exception) {
            // fix attempt failed — callers fall back to the last known fix
        } finally { ex.shutdown() }
        // Null on timeout, on an exception, or when the provider answered with no location.
        return fresh
    }

    // The best provider that can actually locate: fused on Android 12+, then a
    // criteria-matched fine provider, then classic names. Never returns a
    // provider that isn't enabled.
    private fun bestProvider(lm: LocationManager): String? {
        // FUSED_PROVIDER exists only from API 31, hence the version gate; a throwing check counts
        // as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            runCatching { lm.isProviderEnabled(LocationManager.FUSED_PROVIDER) }.getOrDefault(false))
            return LocationManager.FUSED_PROVIDER
        val matched = runCatching {
            // enabledOnly = true, so a matched name is always a provider that is switched on.
            lm.getBestProvider(Criteria().apply { accuracy = Criteria.ACCURACY_FINE }, true)
        }.getOrNull()
        if (!matched.isNullOrEmpty()) return matched
        // Last resort: GPS first, then network, whichever reports enabled first.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
    }

    /**
     * Picks the newest fix by its own timestamp, e.g. a GPS fix at time 1000 loses to a network
     * fix at 5000; null if neither has one.
     */
    private fun lastKnown(lm: LocationManager): Location? =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
}
