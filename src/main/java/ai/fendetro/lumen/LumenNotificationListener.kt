/*
 * Receives posted notifications and routes each one through the app's handlers, and also offers a
 * cached lookup of app display labels. On connect, the listener publishes itself in connected and
 * backfills the store and reply cache from the notifications already showing. It then schedules
 * triage and registers the call card; disconnect undoes the registration and the published
 * instance. Each notification is parsed once, and that parse goes in order to the store, reply
 * cache, OTP guard, triage, announcer and triggers. Noise is dropped only after the reply cache.
 */
package ai.fendetro.lumen

import android.content.Context
import android.content.pm.ApplicationInfo
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class LumenNotificationListener : NotificationListenerService() {
    companion object {
        @Volatile var connected: LumenNotificationListener? = null
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        connected = this
        // Backfill what's already in the shade: the listener only hears about notifications
        // posted from now on.
        try {
            val existing = activeNotifications
            NotificationStore.replace(this, existing)
            ReplyCache.seed(this, existing)
        } catch (e: Exception) {
            // best-effort only — a failure here must not block live capture
        }
        NotifTriage.scheduleNext(this)
        CallCard.register(this)
    }

    override fun onListenerDisconnected() {
        CallCard.unregister(this)
        // Cleared only if it still points at this instance, so a newer listener that has already
        // connected is not wiped.
        if (connected === this) connected = null
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // our own notifications are not messages to triage
        if (sbn.packageName == packageName) return
        // call notifications feed the call card
        CallCard.onCallNotification(this, sbn)
        // Parse once and record it in the store.
        val p = NotifHygiene.parse(this, sbn)
        NotificationStore.add(this, sbn, p)
        // The reply cache sees the notification even when the noise filter drops it below.
        ReplyCache.capture(this, sbn, p)
        // Noise stops here: it never reaches the OTP guard, triage, the announcer or the triggers.
        if (NotifHygiene.isNoise(sbn)) return

        // The OTP guard runs before triage, so it also sees notifications that end up held.
        OtpGuard.handle(this, p.appLabel, p.title, p.rawText)

        // Held notifications are removed from the shade; the rest go to the driving announcer.
        val held = NotifTriage.shouldHold(this, p.app, p.who, p.title)
        // A held notification is recorded for the digest and cancelled from the shade instead of
        // announced. If the cancel fails, the failure is ignored and the notification still
        // reaches the triggers as held.
        if (held) {
            NotifTriage.recordHeld(this, p)
            try { cancelNotification(sbn.key) } catch (_: Exception) {}
        } else {
            DrivingAnnouncer.onMessage(this, sbn, p)
        }

        // Triggers last — every rule receives the parse and whether it was held.
        Triggers.posted(this, sbn, p, held)
    }
}

/**
 * Process-wide cache with no eviction. Every read and write locks on the map itself.
 */
private val labelCache = HashMap<String, String>()

/** Display label of an app, cached; falls back to the package name. */
fun appLabel(context: Context, pkg: String): String {
    synchronized(labelCache) {
        labelCache[pkg]?.let { return it }
    }
    // The lookup runs outside the lock, so two threads may resolve the same package at once; both
    // store a label and the later write wins.
    val label = try {
        val info: ApplicationInfo = context.packageManager.getApplicationInfo(pkg, 0)
        // A blank label and any exception, such as a package that is not installed, both fall back
        // to pkg. That fallback is cached as well.
        context.packageManager.getApplicationLabel(info).toString().ifBlank { pkg }
    } catch (e: Exception) {
        pkg
    }
    synchronized(labelCache) {
        labelCache[pkg] = label
    }
    return label
}
