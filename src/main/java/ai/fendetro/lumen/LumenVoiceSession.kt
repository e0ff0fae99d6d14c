/*
 * Voice session that hands the assistant turn to OverlayActivity. It disables the system session
 * UI and captures assist data on API 29 and later. When shown, it starts the overlay and
 * immediately hides itself.
 */
package ai.fendetro.lumen

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.voice.VoiceInteractionSession

class LumenVoiceSession(context: Context) : VoiceInteractionSession(context) {

    /** Suppress the system assistant UI; Lumen draws itself. */
    override fun onPrepareShow(args: Bundle?, showFlags: Int) {
        // This is set before super.onPrepareShow, so the disabled state is in place when the
        // framework prepares the show.
        setUiEnabled(false)
        super.onPrepareShow(args, showFlags)
    }

    override fun onHandleAssist(state: AssistState) {
        // capture the assist data (API 29+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) AssistContext.capture(state)
        super.onHandleAssist(state)
    }

    /** Launch the overlay Activity instead of the system panel; if the assistant launch is
     *  refused, start it as a new task. */
    override fun onShow(args: Bundle?, showFlags: Int) {
        val intent = Intent(context, OverlayActivity::class.java).apply {
            putExtra("voice", true)   // launched by voice
            // SINGLE_TOP with CLEAR_TOP reuses an overlay already on top of the stack instead of
            // stacking a new copy on each summon.
            addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        }
        try {
            startAssistantActivity(intent)
        } catch (e: Throwable) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        // Runs on both paths, so the session never stays shown once the overlay has been launched.
        hide()
    }
}
