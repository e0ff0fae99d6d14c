/*
 * Turns call-state signals into at most one caller card per call. The API 31+ callback set up by
 * register, CallReceiver broadcasts and onCallNotification all pass through one lock-guarded state
 * machine, built from lastState, shownForCall, lastTarget and lastShownAt, which decides whether a
 * card may fire. When it may, work moves to the single worker thread. There showForNumber resolves
 * a contact name, and gatherRecent collects up to three matching notification and SMS lines. The
 * card then goes to the sheet, or to a heads-up notification if the sheet does not show it. An
 * IDLE state clears the guard so the next call can fire again.
 */
package ai.fendetro.lumen

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import java.time.Instant
import java.util.concurrent.Executors

/**
 * Call Card — when a call rings, shows who it is plus their recent notifications
 * and texts, with a "Brief me" action.
 *
 * Signals: the API 31+ `TelephonyCallback`, the PHONE_STATE broadcast handled by
 * [CallReceiver], and the system call notification ([onCallNotification]) as a
 * backup.
 *
 * De-dup: once a call's card has shown, further signals are ignored until the
 * call ends (state 0), unless they carry a different number more than 2s after
 * the last card.
 */
object CallCard {
    private const val CHANNEL = "call_card"
    /**
     * A fixed id means each new heads-up replaces the previous one instead of stacking.
     */
    private const val NOTIF_ID = 4301

    // Single-thread worker for all the contacts/DB reads. Daemon thread so it
    // never blocks process death.
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lumen-call").apply { isDaemon = true }
    }

    // State-machine: track current call state and whether we've already
    // shown the card for THIS ring so RINGING can't double-fire when more
    // than one of the three signals is alive simultaneously.
    private val lock = Any()
    private var lastState = TelephonyManager.CALL_STATE_IDLE  // value 0
    /**
     * Set when a card fires and cleared only by IDLE, so it spans the whole call from ring or dial
     * to hang-up.
     */
    private var shownForCall = false
    private var lastShownAt = 0L
    /**
     * Holds either the dialled or incoming number or a notification title, whichever fired the
     * card.
     */
    private var lastTarget = ""

    // Api31+ callback (held so we can unregister it on shutdown)
    private var callback: Any? = null

    /**
     * atMs is epoch milliseconds, or 0 when the source time could not be parsed, and is the only
     * sort key.
     */
    private data class Item(val atMs: Long, val text: String)

    /**
     * Repeated calls do nothing once a callback is held, so calling again after the permission is
     * granted registers late.
     */
    fun register(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // READ_PHONE_STATE required for TelephonyCallback; if not granted yet,
        // the fallback broadcast path (CallReceiver) can still fire.
        if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED) return
        registerApi31(ctx.applicationContext)
    }

    fun unregister(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        unregisterApi31(ctx.applicationContext)
    }

    private fun registerApi31(ctx: Context) {
        synchronized(lock) {
            if (callback != null) return
            val tm = ctx.getSystemService(TelephonyManager::class.java) ?: return
            // This listener delivers only the state, so onState gets a null number and never fires
            // a card from it. It still updates lastState, which is what lets onCallNotification
            // act.
            val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) = onState(ctx, state, null)
            }
            try {
                // Callbacks run on worker, so this path's onState shares a thread with the contact
                // and history reads.
                tm.registerTelephonyCallback(worker, cb)
                // Assigned only after registration succeeds; on an exception it stays null and a
                // later register retries.
                callback = cb
            } catch (_: Exception) {}
        }
    }

    private fun unregisterApi31(ctx: Context) {
        synchronized(lock) {
            val cb = callback as? TelephonyCallback ?: return
            // Cleared before unregistering, so even if the system call throws, the next register
            // builds a fresh callback.
            callback = null
            try {
                ctx.getSystemService(TelephonyManager::class.java)?.unregisterTelephonyCallback(cb)
            } catch (_: Exception) {}
        }
    }

    // Fired by TelephonyCallback (Api31+) and by CallReceiver broadcasts.
    // `number` is null from the state-only callback.
    fun onState(ctx: Context, state: Int, number: String?) {
        val appCtx = ctx.applicationContext

        // IDLE is handled before the preference check, so the guard is re-armed even while the
        // card is turned off.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            // Call ended — re-arm so the NEXT ring shows a fresh card.
            synchronized(lock) {
                lastState = state; shownForCall = false; lastTarget = ""
            }
            // Tear down any still-visible card so it doesn't linger after hang-up.
            LumenAccess.getInstance()?.sheet?.hideCard()
            return
        }
        if (!NotifPrefs.callCard(appCtx)) {
            // Recording the state while disabled keeps the IDLE-to-OFFHOOK detection correct if
            // the card is turned back on mid-call.
            synchronized(lock) { lastState = state }
            return
        }

        val targetRaw = (number ?: "").trim()
        // Example: RINGING with number A and no card yet fires, and sets lastTarget to A. The same
        // RINGING for A from a second signal 500 ms later is a duplicate. Number B 3 s later
        // fires, but B only 1 s later is suppressed by the time window.
        val shouldFire = synchronized(lock) {
            val isRinging = state == TelephonyManager.CALL_STATE_RINGING
            // Treat OFFHOOK as entering when the previous state was IDLE, or
            // when no card has shown yet and a number is known.
            val isOffhookFirstSeen = state == TelephonyManager.CALL_STATE_OFFHOOK &&
                (lastState == TelephonyManager.CALL_STATE_IDLE ||
                    (!shownForCall && targetRaw.isNotEmpty()))
            // Update AFTER reading lastState so the first-OFFHOOK detection above
            // remains correct across this one tick.
            val entering = isRinging || isOffhookFirstSeen
            lastState = state
            // An empty number never fires, although lastState has already been updated above.
            if (entering && targetRaw.isNotEmpty()) {
                val now = System.currentTimeMillis()
                // Once shown, suppress a repeat for the same number, or any
                // repeat within 2s of the last card.
                val recentDup = shownForCall &&
                    (targetRaw == lastTarget || now - lastShownAt <= 2_000L)
                if (!recentDup) {
                    shownForCall = true
                    lastTarget = targetRaw
                    lastShownAt = now
                    true
                } else false
            } else false
        }
        if (!shouldFire) return
        // Name lookup and history gathering run on worker, off the caller's thread.
        worker.execute { showForNumber(appCtx, targetRaw, fallbackName = null) }
    }

    // Backup path: fed from the notification listener. Only acts on a
    // system phone-call notification, and only when we haven't already shown
    // a card for the current call (via onState) — so the two paths never
    // double-fire for the same call.
    fun onCallNotification(ctx: Context, sbn: StatusBarNotification) {
        if (!NotifPrefs.callCard(ctx)) return
        // Gated on category=="call" specifically (Notification.CATEGORY_CALL).
        if (sbn.notification?.category != Notification.CATEGORY_CALL) return
        val extras = sbn.notification.extras
        // EXTRA_TITLE usually carries the caller name or number.
        val title = extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        if (title.isBlank()) return
        // Skip generic phone-app titles with no caller info — never actionable.
        val tl = title.lowercase()
        // Matched against the whole lowercased title, so a title such as "Incoming call from Sam"
        // still passes.
        val generic = setOf("ongoing call", "incoming call", "dialing",
            "calling", "phone", "call")
        if (tl in generic) return
        synchronized(lock) {
            // Only fire when we're actively in a call (between ring and hang-
            // up) and the primary path hasn't already shown.
            if (lastState == TelephonyManager.CALL_STATE_IDLE || shownForCall) return
            // The call is claimed under the lock before handing off, so an onState for the same
            // title, or within 2 s, is then treated as a duplicate.
            shownForCall = true
            lastTarget = title
            lastShownAt = System.currentTimeMillis()
        }
        // The title may be a number (digits) or a contact name. Resolve only
        // when it's a number; otherwise pass it directly as fallbackName.
        worker.execute {
            val maybeNumber = title.filter { it.isDigit() }
            // A title with seven or more digits anywhere is looked up as a number. Anything else,
            // such as a plain name, goes through as fallbackName with an empty number.
            if (maybeNumber.length >= 7) showForNumber(ctx.applicationContext, title, null)
            else showForNumber(ctx.applicationContext, "", title)
        }
    }

    // ---- shared show path (called from worker thread) ----

    private fun lookupName(ctx: Context, number: String): String {
        // Returns an empty string for a blank number, a missing READ_CONTACTS grant, no matching
        // contact, or any query exception.
        if (number.isBlank()) return ""
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED) return ""
        return try {
            // PhoneLookup matches the encoded number against stored contacts, and only the first
            // row's display name is used.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number))
            ctx.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0)?.trim().orEmpty() else ""
            } ?: ""
        } catch (_: Exception) { "" }
    }

    private fun showForNumber(ctx: Context, number: String, fallbackName: String?) {
        // Resolve caller name (may be empty → header shows number instead).
        val looked = lookupName(ctx, number)
        // Precedence is contact name, then the notification title, then the raw number. If all are
        // blank, nothing is shown.
        val name = looked.ifEmpty { fallbackName.orEmpty() }
        val header = name.ifEmpty { number }
        if (header.isBlank()) return

        // Gather the actual last notifications/texts for this caller.
        val lines = gatherRecent(ctx, name, number).ifEmpty {
            // The placeholder keeps lines non-empty, which postHeadsUp relies on when it calls
            // lines.first().
            listOf("No recent notifications or texts found")
        }
        // Handoff: tapping "Brief me" opens the pill knowing WHO is calling so
        // the user can follow up in their own words.
        val openWhat = "ask:Brief me on $header"
        // Show on the sheet; falls back to the heads-up notification when the
        // sheet isn't available or doesn't show the card.
        val shown = LumenAccess.getInstance()?.sheet?.showCard(header, lines, openWhat) ?: false
        // Sheet absent or showCard returning false both fall through to the notification.
        if (!shown) postHeadsUp(ctx, header, lines, openWhat)
    }

    // Real caller history pulled from device memory: recent messages + posted
    // notifications whose text/title mentions this caller's name or number.
    private fun gatherRecent(ctx: Context, name: String, number: String): List<String> {
        val items = mutableListOf<Item>()
        // Only the final seven digits are kept, so a number with a country prefix still matches a
        // shorter local form in message text.
        val digits = number.filter { it.isDigit() }.takeLast(7)
        val nameLower = name.lowercase().trim()

        // 1) Live posted notifications matching the caller.
        val recent = NotificationStore.recent(100)
        for (i in 0 until recent.length()) {
            val o = recent.optJSONObject(i) ?: continue
            val title = o.optString("title")
            val text = o.optString("text")
            val hay = (title + " " + text).lowercase()
            // Names under two characters and numbers under seven digits never match. The
            // haystack's digits from title and text are joined before searching.
            val hit = (nameLower.length >= 2 && hay.contains(nameLower)) ||
                (digits.length >= 7 && hay.filter { it.isDigit() }.contains(digits))
            if (!hit || text.isBlank()) continue
            val app = o.optString("app")
            items += Item(parseMs(o.optString("time")), "$app: ${text.take(90)}")
        }

        // 2) Recent texts (SMS) + matching stored notifications via lifeSearch.
        val queries = LinkedHashSet<String>()
        if (name.length >= 2) queries.add(name)
        if (digits.length >= 7) queries.add(digits)
        for (q in queries) {
            val r = try {
                // A failing search skips only that query; the other query and the live results
                // still count.
                Powers.lifeSearch(ctx, q, "", "", 6)
            } catch (_: Exception) { continue }
            val texts = r.optJSONArray("texts")
            if (texts != null) for (i in 0 until texts.length()) {
                val o = texts.optJSONObject(i) ?: continue
                val body = o.optString("text").trim()
                if (body.isEmpty()) continue
                val dir = if (o.optBoolean("sent")) "You (SMS)" else "SMS"
                items += Item(parseMs(o.optString("at")), "$dir: ${body.take(90)}")
            }
            val notifs = r.optJSONArray("notifications")
            if (notifs != null) for (i in 0 until notifs.length()) {
                val o = notifs.optJSONObject(i) ?: continue
                val body = o.optString("text").trim()
                if (body.isEmpty()) continue
                val app = o.optString("app").ifEmpty { "Notification" }
                items += Item(parseMs(o.optString("at")), "$app: ${body.take(90)}")
            }
        }

        // Newest first, de-duped, capped to the 3 newest lines for the card.
        val seen = HashSet<String>()
        // Sorted newest first; items with unparsed times (0) sink to the end. The de-dup key is
        // lowercased, whitespace-collapsed and cut to 60 characters, so the same text seen twice
        // keeps only its newest copy. Items whose app or SMS prefix differs are not merged.
        return items.sortedByDescending { it.atMs }
            .filter { seen.add(it.text.lowercase().replace(Regex("\\s+"), " ").take(60)) }
            .take(3)
            .map { it.text }
    }

    /**
     * Accepts only an ISO-8601 instant such as one ending in Z; anything else, including an empty
     * string, yields 0.
     */
    private fun parseMs(iso: String): Long = try {
        Instant.parse(iso).toEpochMilli()
    } catch (_: Exception) { 0L }

    private fun postHeadsUp(ctx: Context, name: String, lines: List<String>, openWhat: String) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // IMPORTANCE_HIGH so the brief shows as heads-up; it times out
            // after 30s.
            val ch = NotificationChannel(CHANNEL, "Call brief", NotificationManager.IMPORTANCE_HIGH)
            nm.createNotificationChannel(ch)
            // Tap "Brief me" → opens the pill warmed on the caller.
            val briefPi = NotifHygiene.openIntent(ctx, openWhat, "call-brief:$name".hashCode())
            val body = lines.joinToString("\n")
            val n = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(name)
                .setContentText(lines.first())
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_STATUS)
                .setContentIntent(briefPi)
                .setAutoCancel(true)
                .addAction(Notification.Action.Builder(0, "Brief me", briefPi).build())
            // After 30 s the notification is removed automatically if still posted.
            n.setTimeoutAfter(30_000)
            nm.notify(NOTIF_ID, n.build())
        } catch (_: Exception) {}
    }
}
