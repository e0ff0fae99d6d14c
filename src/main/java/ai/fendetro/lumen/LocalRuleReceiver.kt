/*
 * Handles rule alarms delivered as broadcasts by running the LocalRules work on a background
 * thread while goAsync keeps the broadcast pending. A time-rule alarm gets its own daemon thread
 * keyed by a rule id. Every other action goes to one thread that dispatches meeting start, refresh
 * or end.
 */
package ai.fendetro.lumen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocalRuleReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Each path below calls pending.finish once, including an empty rule id and unmatched
        // actions, so the pending result is released.
        val pending = goAsync()
        val app = ctx.applicationContext
        if (intent.action == LocalRules.ACTION_TIME_RULE) {
            val ruleId = intent.getStringExtra("") ?: ""
            if (ruleId.isNotEmpty()) {
                val worker = Thread({
                    try {
                        LocalRules.onTimeRule(app, ruleId)
                    } catch (e: Exception) {
                        Telemetry.warn("rules", "alarm error: ${e.message}")
                    } finally { pending.finish() }
                }, "lumen-rule-time")
                worker.isDaemon = true
                worker.start()
            } else pending.finish()
            return
        }
        // Time and meeting-silence alarms run off the main thread; the broadcast
        // stays alive until the work has finished.
        Thread {
            try {
                when (intent.action) {
                    LocalRules.ACTION_MEETING_START ->
                        LocalRules.enterMeetingSilence(app, intent.getLongExtra("endMs", 0L))
                    LocalRules.ACTION_MEETING_REFRESH ->
                        LocalRules.scheduleMeetingSilence(app)
                    LocalRules.ACTION_MEETING_END ->
                        LocalRules.exitMeetingSilence(app)
                }
            } catch (e: Exception) { Telemetry.warn("rules", "alarm error: ${e.message}") }
            finally { pending.finish() }
        }.start()
    }
}
