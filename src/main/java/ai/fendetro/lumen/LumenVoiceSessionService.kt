/*
 * Session service the voice framework asks for sessions. Each request gets a fresh
 * LumenVoiceSession, and the args bundle is ignored.
 */
package ai.fendetro.lumen

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class LumenVoiceSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = LumenVoiceSession(this)
}
