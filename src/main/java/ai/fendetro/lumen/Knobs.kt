/*
 * Reads and writes a handful of device settings through AudioManager, NotificationManager and
 * Settings.System, and answers in JSON. read collects the current levels, converting raw stream
 * and brightness values to percents and the timeout to seconds. set picks a branch by setting name
 * and checks the access that branch needs. It then either applies the change and replies through
 * done, or opens the grant page through need and replies with a LumenAccess.err message.
 */
package ai.fendetro.lumen

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import org.json.JSONObject

/** The few system settings an app can flip: ringer/do-not-disturb (DND access),
 *  three volume streams, vibrate, auto-rotate, screen timeout and brightness.
 *  Where a permission the user grants in a settings page is missing, [set] opens
 *  that page and answers with a sentence they can act on. */
object Knobs {

    // ---- read ----

    fun read(ctx: Context): JSONObject {
        // pct divides a stream's current index by its maximum, so index 7 of 15 gives round(46.67)
        // = 47.
        val am = ctx.getSystemService(AudioManager::class.java)
        fun pct(stream: Int) = Math.round(
            am.getStreamVolume(stream) * 100f / am.getStreamMaxVolume(stream))
        val cr = ctx.contentResolver
        // Brightness is stored as 0 to 255, so the fallback 128 reads as 50; the timeout is stored
        // in milliseconds and divided by 1000 as an integer, so 30000 gives 30.
        return JSONObject()
            .put("volume", pct(AudioManager.STREAM_MUSIC))
            .put("ringVolume", pct(AudioManager.STREAM_RING))
            .put("ringer", when (am.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> "silent"
                AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
                else -> "normal"
            })
            .put("brightness", Math.round(
                Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 128) * 100f / 255))
            .put("autoRotate", Settings.System.getInt(
                cr, Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
            .put("screenTimeoutSeconds", Settings.System.getInt(
                cr, Settings.System.SCREEN_OFF_TIMEOUT, 30_000) / 1000)
            .put("screenControl", LumenAccess.instance != null)
    }

    // ---- write ----

    fun set(ctx: Context, name: String, value: String): JSONObject { return when (name) {
        "silent", "" -> {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Both the interruption filter and the silent ringer need notification policy access,
            // so without it nothing changes.
            if (!nm.isNotificationPolicyAccessGranted) {
                need(ctx, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                    "Do Not Disturb access")
            } else {
                val on = value == "" || value == "true"
                // An empty value or "true" means on; the empty name sets the filter to priority or
                // all, while "silent" sets the ringer mode instead.
                if (name == "") {
                    nm.setInterruptionFilter(if (on) NotificationManager.INTERRUPTION_FILTER_PRIORITY
                        else NotificationManager.INTERRUPTION_FILTER_ALL)
                } else {
                    ctx.getSystemService(AudioManager::class.java).ringerMode =
                        if (on) AudioManager.RINGER_MODE_SILENT else AudioManager.RINGER_MODE_NORMAL
                }
                done(name, if (on) "" else "off")
            }
        }
        "volume", "alarmVolume", "ringVolume" -> {
            val am = ctx.getSystemService(AudioManager::class.java)
            val stream = when (name) {
                "alarmVolume" -> AudioManager.STREAM_ALARM
                "ringVolume" -> AudioManager.STREAM_RING
                else -> AudioManager.STREAM_MUSIC
            }
            val max = am.getStreamMaxVolume(stream)
            val p = value.trimEnd(*charArrayOf()).toIntOrNull()
            if (p == null) LumenAccess.err("value is a percent")
            else {
                // Input is clamped, then mapped onto the stream's own steps: with a maximum of 15,
                // 40% gives round(6.0) = 6, and 150% becomes 100%, which is 15.
                val pct = p.coerceIn(0, 100)
                am.setStreamVolume(stream, Math.round(max * pct / 100f),
                    AudioManager.FLAG_SHOW_UI)
                done(name, "$pct%")
            }
        }
        "vibrate" -> {
            val am = ctx.getSystemService(AudioManager::class.java)
            // Leaving silent mode changes Do Not Disturb too, which needs that access.
            if (am.ringerMode == AudioManager.RINGER_MODE_SILENT &&
                !ctx.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted) {
                need(ctx, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                    "Do Not Disturb access")
            } else {
                // Any other value restores normal ringing, so turning vibrate off also leaves
                // silent mode.
                am.ringerMode = if (value == "" || value == "true") AudioManager.RINGER_MODE_VIBRATE
                    else AudioManager.RINGER_MODE_NORMAL
                done(name, value)
            }
        }
        "autoRotate", "screenTimeout", "brightness" -> {
            // All three branches write Settings.System, which needs the grant that canWrite
            // checks.
            if (!Settings.System.canWrite(ctx)) {
                need(ctx, Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    "permission to change system settings")
            } else {
                val cr = ctx.contentResolver
                when (name) {
                    "autoRotate" -> Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION,
                        if (value == "" || value == "true") 1 else 0)
                    "screenTimeout" -> {
                        // A missing or non-numeric value falls back to 60 seconds, and the result
                        // is clamped to 15 to 1800 and stored in milliseconds, so "5" becomes
                        // 15000.
                        val secs = (value.toIntOrNull() ?: 60).coerceIn(15, 1800)
                        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, secs * 1000)
                    }
                    "brightness" -> {
                        val p = value.trimEnd(*charArrayOf()).toIntOrNull()
                        // This returns an error directly, skipping done.
                        if (p == null) return LumenAccess.err("value is a percent")
                        // Manual mode is set first so the level is used as a fixed level; the
                        // floor of 1 keeps level 0 out, and 50% maps to round(127.5) = 128.
                        val pct = p.coerceIn(1, 100)
                        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS,
                            Math.round(pct * 255 / 100f))
                    }
                }
                // This echoes the raw value rather than the clamped one.
                done(name, value)
            }
        }
        else -> LumenAccess.err("unknown setting; use toggle for Quick Settings switches")
    } }

    private fun done(name: String, value: String): JSONObject =
        JSONObject().put("", true).put("data", JSONObject().put(name, value))

    /** Open the matching settings page and answer with what the user must do there. */
    private fun need(ctx: Context, action: String, what: String): JSONObject {
        try {
            // NEW_TASK lets a non-Activity context start the page, and the package URI opens the
            // write-settings page on this app's entry.
            val intent = Intent(action)
                .apply { if (action == Settings.ACTION_MANAGE_WRITE_SETTINGS) data = Uri.parse("package:${ctx.packageName}") }
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (_: Exception) {}
        return LumenAccess.err(
            "needs $what: the settings page is open, switch Lumen on there, then ask again")
    }
}
