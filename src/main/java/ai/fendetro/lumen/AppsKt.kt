/*
 * Reads the newest location fix the device already holds, without asking for a new one. It returns
 * that fix as an ok/data JSON object, or an error object from LumenAccess.err.
 */
@file:JvmName("AppsKt")

package ai.fendetro.lumen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import java.time.Instant
import org.json.JSONObject

// ── location: the most recent last-known fix across enabled providers ────────────────
fun lastFix(ctx: Context): JSONObject {
    // Either fine or coarse permission is enough; the error is returned only when both are denied.
    if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED &&
        ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) return LumenAccess.err("location permission is off")
    val lm = ctx.getSystemService(LocationManager::class.java) ?: return LumenAccess.err("unavailable")
    // getProviders(true) lists enabled providers only. A provider that throws or has no fix is
    // dropped, and the fix with the largest time wins.
    val loc = lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time } ?: return LumenAccess.err("no recent location")
    return JSONObject().put("ok", true).put(
        "data",
        JSONObject().put("lat", loc.latitude).put("lon", loc.longitude)
            .put("accuracy", loc.accuracy.toInt())
            .put("at", Instant.ofEpochMilli(loc.time).toString())
    )
}

/** Starts [intent] as an activity; false when nothing handles it or the start is refused. */
fun startExternal(ctx: Context, intent: Intent): Boolean = try {
    ctx.startActivity(intent); true
} catch (_: Exception) { false }
