/*
 * Registers as a speech recognizer that never recognizes: every start or stop request is answered
 * at once with ERROR_CLIENT, and nothing is listened to.
 */
package ai.fendetro.lumen

import android.content.Intent
import android.os.RemoteException
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * Lumen is not a dictation service. It is a silent RecognitionService: starting or stopping
 * listening fails at once with a client error, and cancel does nothing.
 */
class LumenRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent, listener: Callback) {
        fail(listener)
    }

    override fun onCancel(listener: Callback) = Unit
    override fun onStopListening(listener: Callback) {
        fail(listener)
    }

    /**
     * A RemoteException means the client side is gone, so there is no one left to report to and it
     * is swallowed.
     */
    private fun fail(listener: Callback) {
        try {
            listener.error(SpeechRecognizer.ERROR_CLIENT)
        } catch (_: RemoteException) {
        }
    }
}
