package ai.fendetro.lumen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocalRuleReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val pending = goAsync()
        val app = ctx.applicationContext
        if (intent.action == "ai.fendetro.lumen.LOCAL_RULE_TIME") {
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
                    "ai.fendetro.lumen.MEETING_SILENCE_START" ->
                        LocalRules.enterMeetingSilence(app, intent.getLongExtra("endMs", 0L))
                    "ai.fendetro.lumen.MEETING_SILENCE_REFRESH" ->
                        LocalRules.scheduleMeetingSilence(app)
                    "ai.fendetro.lumen.MEETING_SILENCE_END" ->
                        LocalRules.exitMeetingSilence(app)
                }
            } catch (e: Exception) { Telemetry.warn("rules", "alarm error: ${e.message}") }
            finally { pending.finish() }
        }.start()
    }
}
