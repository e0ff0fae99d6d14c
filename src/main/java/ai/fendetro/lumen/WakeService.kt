/*
 * The wake service: a foreground service that keeps Lumen's process alive while the person has
 * switched it on. The switch ("wake") and the screen-off setting ("wakeScreenOff") live in the
 * private "lumen" preferences, both off until set. setEnabled() stores the switch and starts or
 * stops the service. While running, the service is `instance`; its ongoing notification shows
 * whether driving mode is on (recheck() re-reads it) and a tap opens the talk screen.
 */
package ai.fendetro.lumen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class WakeService : Service() {
    companion object {
        private const val CHANNEL = "wake"
        private const val NOTE_ID = 4107

        /** The running service, or null; set in onCreate, cleared in onDestroy. */
        @Volatile var instance: WakeService? = null

        private fun prefs(c: Context) = c.getSharedPreferences("lumen", Context.MODE_PRIVATE)

        fun enabled(ctx: Context) = prefs(ctx).getBoolean("wake", false)

        fun screenOff(ctx: Context) = prefs(ctx).getBoolean("wakeScreenOff", false)

        /** Store the switch, then start the service (on) or stop it (off). */
        fun setEnabled(ctx: Context, on: Boolean) {
            prefs(ctx).edit().putBoolean("wake", on).apply()
            val intent = Intent(ctx, WakeService::class.java)
            if (on) ctx.startForegroundService(intent) else ctx.stopService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start goes into the foreground at once, as startForegroundService requires.
        recheck()
        return START_STICKY
    }

    /** Re-read driving mode and show it in the ongoing notification. */
    fun recheck() {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "Lumen running", NotificationManager.IMPORTANCE_LOW))
        val tap = PendingIntent.getActivity(this, NOTE_ID, talkIntent(this),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Lumen is ready")
            .setContentText(if (Driving.on(this)) "Driving mode is on" else "Tap to talk")
            .setContentIntent(tap)
            .setOngoing(true)
            .build()
        startForeground(NOTE_ID, n)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
