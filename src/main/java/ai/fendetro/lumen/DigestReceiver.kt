/*
 * The digest alarm that NotifTriage.scheduleNext arms: posts the digest of held notifications and
 * arms the next one, off the main thread like LocalRuleReceiver.
 */
package ai.fendetro.lumen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DigestReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val pending = goAsync()
        val app = ctx.applicationContext
        Thread {
            try {
                NotifTriage.postDigest(app)
                NotifTriage.scheduleNext(app)
            } catch (e: Exception) { Telemetry.warn("triage", "digest error: ${e.message}") }
            finally { pending.finish() }
        }.start()
    }
}
