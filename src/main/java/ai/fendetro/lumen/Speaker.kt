/*
 * Speaks up to 500 characters of trimmed text through a newly created TextToSpeech engine and
 * blocks the calling thread while it does. One latch waits up to 5 seconds for the engine to
 * start, and a second waits up to 15 seconds for the utterance to finish or fail; a failure or
 * a longer utterance answers with an error. Results come back as JSON, and failures are built by
 * LumenAccess.err. The engine is stopped and shut down on every exit path, so callers have nothing
 * to clean up.
 */
package ai.fendetro.lumen

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Text-to-speech: speaks a short text aloud and blocks until it has finished
 * (or a timeout passes), then releases the engine.
 */
object Speaker {
    fun say(ctx: Context, text: String): JSONObject {
        val clean = text.trim().take(500)
        if (clean.isEmpty()) return LumenAccess.err("nothing to say")
        val initLatch = CountDownLatch(1)
        val doneLatch = CountDownLatch(1)
        var ready = false
        var failed = false
        var tts: TextToSpeech? = null
        return try {
            // The init listener records success before it releases initLatch, so ready is read
            // only after the await below has returned.
            tts = TextToSpeech(ctx.applicationContext) { st ->
                ready = st == TextToSpeech.SUCCESS
                initLatch.countDown()
            }
            // A timeout and a non-SUCCESS status both end here. This return still passes through
            // finally, which shuts down the half-started engine.
            if (!initLatch.await(5, TimeUnit.SECONDS) || !ready) {
                return LumenAccess.err("speech unavailable")
            }
            // A random utterance id lets the listener ignore callbacks that belong to any other
            // utterance.
            val uid = UUID.randomUUID().toString()
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                // Completion and both onError overloads count down the same latch, so the wait
                // ends on either outcome; an error is noted first.
                override fun onDone(utteranceId: String?) {
                    if (utteranceId == uid) doneLatch.countDown()
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    if (utteranceId == uid) { failed = true; doneLatch.countDown() }
                }
                override fun onError(utteranceId: String?, errorCode: Int) {
                    if (utteranceId == uid) { failed = true; doneLatch.countDown() }
                }
            })
            // QUEUE_FLUSH drops anything already queued on this engine before speaking.
            val rc = tts.speak(clean, TextToSpeech.QUEUE_FLUSH, null, uid)
            if (rc != TextToSpeech.SUCCESS) return LumenAccess.err("could not speak")
            // An utterance longer than 15 seconds is cut off by stop() in finally.
            if (!doneLatch.await(15, TimeUnit.SECONDS)) return LumenAccess.err("speech timed out")
            if (failed) return LumenAccess.err("speech failed")
            JSONObject().put("ok", true).put("data", JSONObject().put("said", clean))
        } catch (e: Exception) {
            LumenAccess.err("speech failed: ${e.message}")
        } finally {
            // Cleanup errors are swallowed so they cannot replace the result already chosen.
            try {
                tts?.stop()
                tts?.shutdown()
            } catch (_: Exception) {}
        }
    }
}
