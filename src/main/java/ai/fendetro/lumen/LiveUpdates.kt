package ai.fendetro.lumen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONObject

/** Live updates: an ongoing progress notification that, on API 36+, asks the
 *  system to promote it, and reports whether it is promoted or promotable.
 *
 *  The API-36 constants are written by value (`1 shl 17` for
 *  FLAG_PROMOTED_ONGOING and EXTRA_REQUEST_PROMOTED_ONGOING) and the
 *  ProgressStyle is built by reflection. Each id owns one notification,
 *  tagged "live:<id>", which later posts replace. */
object LiveUpdates {
    private const val CHANNEL = "live"
    private const val NOTIF_ID = 2000

    private const val EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing"
    private const val FLAG_PROMOTED_ONGOING = 1 shl 17

    private const val DONE_TIMEOUT_MS = 10L * 60_000

    fun post(ctx: Context, args: JSONObject): JSONObject {
        val id = args.optString("").trim()
        val title = args.optString("title").trim()
        val text = args.optString("text").trim()
        if (id.isEmpty() || title.isEmpty()) return LumenAccess.err("")
        val done = args.optBoolean("done", false)
        val open = args.optString("open").trim()
        // progress is only meaningful while running: absent/negative means indeterminate
        val progress = if (args.has("progress") && !args.isNull("progress"))
            args.optInt("progress", -1).takeIf { it >= 0 }?.coerceIn(0, 100) else null

        val nm = ctx.getSystemService(NotificationManager::class.java)
            ?: return LumenAccess.err("unavailable")
        // Default importance; sound and vibration stay explicitly off.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Live updates",
            NotificationManager.IMPORTANCE_DEFAULT).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setSound(null, null)
            enableVibration(false)
        })

        val tag = "live:$id"
        val openIntent = if (open.isNotEmpty()) {
            Intent(Intent.ACTION_VIEW, Uri.parse("ai.fendetro.lumen://open?what=" + Uri.encode(open)))
                .setClass(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(ctx, tag.hashCode(), openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val publicCard = builder(ctx)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Lumen")
            .setContentText("Lumen is working on something")
            .build()
        val b = builder(ctx)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicCard)
            .setOnlyAlertOnce(true)

        var requestedPromotion = false
        if (done) {
            // Finished: dismissible, and removed after a timeout.
            b.setOngoing(false).setAutoCancel(true)
                .setStyle(Notification.BigTextStyle().bigText(text))
            b.setTimeoutAfter(DONE_TIMEOUT_MS)
        } else {
            // Running: ongoing and not cancellable.
            b.setOngoing(true).setAutoCancel(false).setCategory(Notification.CATEGORY_PROGRESS)
            if (Build.VERSION.SDK_INT >= 36 && applyApi36Live(b, title, progress)) {
                requestedPromotion = true
            } else {
                // Below API 36, or when the reflection fails: plain native progress bar.
                if (progress != null) b.setProgress(100, progress, false)
                else b.setProgress(0, 0, true)
                b.setStyle(Notification.BigTextStyle().bigText(text))
            }
        }
        val notification = b.build()

        // Promoted when promotion was requested and either the promoted flag is set
        // or the notification reports promotable characteristics.
        val flagSet = requestedPromotion &&
            (notification.flags and FLAG_PROMOTED_ONGOING) != 0
        val promoted = flagSet || (requestedPromotion && hasPromotable(notification))

        nm.notify(tag, NOTIF_ID, notification)
        return JSONObject().put("", true).put("data", JSONObject()
            .put("", id).put("shown", true).put("done", done).put("promoted", promoted))
    }

    private fun builder(ctx: Context): Notification.Builder =
        Notification.Builder(ctx, CHANNEL)

    /** Apply the API-36 ProgressStyle and the promotion request by reflection.
     *  Returns false if the types are missing; the caller then falls back to a
     *  plain progress notification. */
    private fun applyApi36Live(b: Notification.Builder, title: String, progress: Int?): Boolean {
        try {
            val styleCls = Class.forName("android.app.Notification\$ProgressStyle")
            val style = styleCls.getDeclaredConstructor().newInstance()
            if (progress != null) {
                val segCls = Class.forName("android.app.Notification\$ProgressStyle\$Segment")
                val seg = segCls.getDeclaredConstructor(Int::class.javaPrimitiveType).newInstance(100)
                style.javaClass.getMethod("setProgressSegments", List::class.java).invoke(style, listOf(seg))
                style.javaClass.getMethod("setProgress", Int::class.javaPrimitiveType).invoke(style, progress)
            } else {
                style.javaClass.getMethod("setProgressIndeterminate", Boolean::class.javaPrimitiveType).invoke(style, true)
            }
            b.setStyle(style as Notification.Style)
            // Ask for promotion through the builder method if present, and through the extra.
            try { b.javaClass.getMethod("setRequestPromotedOngoing", Boolean::class.javaPrimitiveType).invoke(b, true) } catch (_: Exception) {}
            b.extras.putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true)
        } catch (e: Exception) {
            Telemetry.warn("live", "api36 progress style fallback: ${e.message}")
            return false
        }
        // Short text is what the capsule pill shows, not the main notification text.
        try {
            val chip = if (progress != null) "$progress%" else title.take(12)
            b.javaClass.getMethod("setShortCriticalText", String::class.java).invoke(b, chip)
        } catch (_: Exception) {}
        return true
    }

    private fun hasPromotable(n: Notification): Boolean = try {
        n.javaClass.getMethod("hasPromotableCharacteristics").invoke(n) as? Boolean ?: false
    } catch (_: Exception) {
        false
    }
}
