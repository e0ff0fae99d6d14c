/*
 * Announces incoming chat notifications while driving mode is on. onMessage() filters out the
 * app's own posts and non-chat apps, then rate-limits per app-and-sender key under a shared lock.
 * Only after that does it speak a short phrase and post a high-importance notification with
 * Read/Reply actions. One lazily created TextToSpeech engine is shared, and phrases that arrive
 * before it finishes initialising wait in a small queue guarded by the same lock.
 */
package ai.fendetro.lumen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech

// Driving mode's messaging half: chat messages are spoken once per sender
// within the rate limit, and a heads-up with Read/Reply actions is posted.
object DrivingAnnouncer {
    /**
     * Two minutes, i.e. 120000 ms.
     */
    private const val RATE_LIMIT_MS = 2 * 60_000L
    private const val CHANNEL = "driving_msg"

    // Apps that are unambiguously chat — `sbn.notification.category` is
    // optional and many apps never set it, so a pure category=="msg"
    // filter would skip them. Anything NOT reading as chat is left alone.
    private val CHAT_PACKAGES = setOf(
        "com.whatsapp", "com.whatsapp.w4b",
        "org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram",
        "com.tencent.mm",                       // WeChat
        "com.google.android.apps.messaging",    // Google Messages
        "com.samsung.android.messaging",
        "org.thoughtcrime.securesms",           // Signal
        "com.facebook.orca", "com.facebook.mlite",  // Messenger
        "com.instagram.android",
        "com.Slack", "com.discord",
        "jp.naver.line.android",
    )

    private val lock = Any()
    /**
     * Holds the time of the last announcement per key, guarded by lock.
     */
    private val lastBySender = HashMap<String, Long>()   // "app:sender" -> whenMs

    fun onMessage(ctx: Context, sbn: StatusBarNotification, p: NotifHygiene.Parsed) {
        if (!Driving.on(ctx)) return
        // Never react to our own notifications — speaking our own output
        // back would loop.
        if (sbn.packageName == ctx.packageName) return
        // A notification counts as chat if it is tagged as a message or comes from a listed
        // package.
        val isChat = sbn.notification?.category == Notification.CATEGORY_MESSAGE ||
            sbn.packageName in CHAT_PACKAGES
        if (!isChat) return
        // Falls back to the app label when the sender is blank; lowercasing means "Ann" and "ann"
        // share one rate-limit slot.
        val who = p.who.ifBlank { p.appLabel }
        val key = "${p.app}:${who.lowercase()}"

        val now = System.currentTimeMillis()
        synchronized(lock) {
            val last = lastBySender[key] ?: 0L
            // Measured from the last announced message, e.g. announced at 0 s, then a message at
            // 90 s is dropped (90000 < 120000) and one at 130 s is spoken. Dropped messages do not
            // move the timestamp.
            if (now - last < RATE_LIMIT_MS) return   // a burst from one sender says one thing
            lastBySender[key] = now
            // Pruning runs only past 64 keys and removes entries older than ten minutes; those are
            // far outside the two-minute window, so removing them changes no decision.
            if (lastBySender.size > 64) {
                val stale = now - 10 * 60_000L
                lastBySender.entries.removeIf { it.value < stale }
            }
        }

        // Called after the lock is released; speak() takes the lock again itself.
        speak(ctx.applicationContext, "Message from $who on ${p.appLabel}")
        postHeadsUp(ctx.applicationContext, key, who, p.appLabel)
    }

    // ── TTS ────────────────────────────────────────────────────────────────

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * Phrases queued while the engine initialises; at most five are kept and the rest are dropped.
     */
    private val pendingSpeech = ArrayList<String>()

    private fun speak(ctx: Context, phrase: String) {
        synchronized(lock) {
            if (!ttsReady || tts == null) {
                if (pendingSpeech.size < 5) pendingSpeech.add(phrase)   // init in flight — wait, don't re-create
                // Only ONE engine may exist: further calls while it is still
                // initialising just queue their phrase.
                if (tts != null) return
                // Capture the engine in a local for the failure path: when
                // TextToSpeech construction is refused it may fire onInit
                // SYNCHRONOUSLY inside the constructor, before the field is set.
                var engine: TextToSpeech? = null
                // Lets the code after the constructor tell whether onInit already ran
                // synchronously and how it went.
                var initState = 0   // 0 pending, 1 ready, -1 refused
                engine = TextToSpeech(ctx) { status ->
                    synchronized(lock) {
                        if (status == TextToSpeech.SUCCESS) {
                            initState = 1
                            // During a synchronous callback, engine is still null; with no tts
                            // either, it returns early, and the code after the constructor marks
                            // the engine ready.
                            val eng = engine ?: tts ?: return@synchronized
                            tts = eng
                            ttsReady = true
                            eng.setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build(),
                            )
                            // QUEUE_ADD plays the queued phrases in order instead of cutting each
                            // other off.
                            for (p in pendingSpeech) eng.speak(p, TextToSpeech.QUEUE_ADD, null, "drv-${System.currentTimeMillis()}")
                            pendingSpeech.clear()
                        } else {
                            initState = -1
                            ttsReady = false
                            try { (engine ?: tts)?.shutdown() } catch (_: Exception) {}
                            tts = null
                            // Queued phrases can never be spoken now; the
                            // heads-up notification still shows them.
                            pendingSpeech.clear()
                        }
                    }
                }
                // A refusal was reported synchronously, so the engine that was just built is shut
                // down and nothing is kept.
                if (initState < 0) {
                    try { engine?.shutdown() } catch (_: Exception) {}
                    tts = null
                    ttsReady = false
                } else {
                    tts = engine
                    // If onInit already succeeded synchronously, the ready flag is set here;
                    // otherwise the async callback sets it later.
                    if (initState > 0) ttsReady = true
                }
                return
            }
            // The ready path queues this phrase behind any speech still playing.
            tts?.speak(phrase, TextToSpeech.QUEUE_ADD, null, "drv-${System.currentTimeMillis()}")
        }
    }

    // ── Heads-up ───────────────────────────────────────────────────────────

    private fun postHeadsUp(ctx: Context, key: String, who: String, appLabel: String) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // Re-creating an existing channel with the same id is allowed, so it runs on every
            // post rather than once.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Driving messages", NotificationManager.IMPORTANCE_HIGH),
            )
            // Request codes come from the sender key plus the action, so the Read and Reply
            // intents of one sender do not share a code.
            val readPi = NotifHygiene.openIntent(ctx, "ask:Read me the message from $who", "drv-read:$key".hashCode())
            val replyPi = NotifHygiene.openIntent(ctx, "prefill:Reply to $who: ", "drv-reply:$key".hashCode())
            val n = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("Message from $who")
                .setContentText("New message on $appLabel")
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(readPi)
                .setAutoCancel(true)
                .addAction(Notification.Action.Builder(0, "Read it", readPi).build())
                .addAction(Notification.Action.Builder(0, "Reply", replyPi).build())
                .build()
            // The id is derived from the sender key, so a new heads-up from the same sender
            // replaces the previous one instead of stacking.
            nm.notify("drv:$key".hashCode(), n)
        } catch (_: Exception) {
            // Heads-up is strictly best-effort; a notification that fails to
            // post must never throw back into the caller.
        }
    }
}
