/*
 * Assistant-role service. When the system reports it ready, it publishes itself in instance and
 * reruns the same Telemetry, Stash and LocalRules start-up as LumenApp. It also restarts the wake
 * service if that is enabled but has no live instance. summon() lets other code open an assistant
 * session through the published instance.
 */
package ai.fendetro.lumen

import android.os.Bundle
import android.service.voice.VoiceInteractionService

/**
 * The app's VoiceInteractionService, used when Lumen is the device assistant.
 */
class LumenVoiceService : VoiceInteractionService() {
    /** Live instance while the service is ready, else null. */
    companion object { @Volatile var instance: LumenVoiceService? = null }

    /** Shows the assistant session programmatically; false if that fails. */
    fun summon(): Boolean = try {
        // Any exception from showSession becomes false instead of reaching the caller. The session
        // is shown with an empty bundle and flags 0.
        showSession(Bundle(), 0); true
    } catch (_: Exception) { false }

    override fun onReady() {
        super.onReady()
        instance = this
        // same start-up as LumenApp
        Telemetry.init(applicationContext)
        Stash.start(applicationContext)
        LocalRules.start(applicationContext)
        // restart the wake service if it is enabled but not running
        if (WakeService.enabled(this) && WakeService.instance == null) {
            // A failed restart is only logged, so the rest of onReady is unaffected.
            try { WakeService.setEnabled(this, true) } catch (e: Exception) {
                Telemetry.warn("wake", "not restarted at start-up: ${e.message}")
            }
        }
    }

    /**
     * Cleared only if it still points at this instance, so a newer ready service is not wiped.
     */
    override fun onShutdown() { if (instance === this) instance = null; super.onShutdown() }
}
