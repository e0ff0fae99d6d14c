/*
 * Keeps recent reply-capable message notifications in memory and sends typed replies through them.
 * `capture` (or `seed` for already-active notifications) finds a reply action, parses the
 * notification through `NotifHygiene`, and stores an `Entry` keyed by notification key. `targets`
 * lists live entries as JSON, and `reply` picks one entry by key or by app and person, then fires
 * its PendingIntent with the text filled in. All access to the shared map goes through one lock,
 * and each public call prunes expired entries first.
 */
package ai.fendetro.lumen

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.notification.StatusBarNotification
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory capture of message reply targets. The notification listener sees
 * the live `RemoteInput` reply Action on a message; ReplyCache holds that
 * PendingIntent, and `reply` fires it with the composed text.
 *
 * Entries are volatile by nature — a PendingIntent is only valid while its
 * notification is alive. We evict anything older than [TTL_MS], `targets`
 * lists at most [MAX_ITEMS], and `reply` purges an action that has since
 * expired (CanceledException).
 *
 * The `text` preview is the redacted notification text.
 */
object ReplyCache {
    /**
     * Two hours, that is 2 * 60 * 60 * 1000 = 7,200,000 ms, measured from the notification's post
     * time.
     */
    private const val TTL_MS = 2 * 60 * 60 * 1000L
    /**
     * Caps only the `targets` listing; the map itself shrinks only through TTL pruning, a later
     * capture of the same key, or a canceled send.
     */
    private const val MAX_ITEMS = 20

    /**
     * The RemoteInputs are kept with the intent so that `reply` can fill results under exactly the
     * keys that the posting app declared.
     */
    internal class Entry(
        val key: String,          // sbn.key — the notification identity
        val app: String,
        val appLabel: String,
        val who: String,
        val text: String,         // preview, redacted
        val atMs: Long,
        val actionIntent: PendingIntent,
        val remoteInputs: Array<RemoteInput>,
    )

    /**
     * Guards `map`; every read, write and prune happens inside synchronized(lock).
     */
    private val lock = Any()
    // Insertion-ordered; a re-captured entry moves to the end.
    private val map = LinkedHashMap<String, Entry>()

    /** Capture a reply-capable message if [sbn] qualifies; cheap no-op otherwise. */
    fun capture(ctx: Context, sbn: StatusBarNotification, parsed: NotifHygiene.Parsed? = null) {
        // Never capture our own notifications.
        if (sbn.packageName == ctx.packageName) return
        val notif = sbn.notification ?: return

        // Skip group summaries; only notifications with a reply action that
        // carries RemoteInputs qualify.
        if (notif.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val action = findReplyAction(notif) ?: return
        val pi = action.actionIntent ?: return
        val ri = action.remoteInputs ?: return
        if (ri.isEmpty()) return

        // A caller that has already parsed the notification passes the result in, so it is not
        // parsed twice.
        val p = parsed ?: NotifHygiene.parse(ctx, sbn)
        // `atMs` is the post time, not the capture time, so a seeded notification posted three
        // hours ago is dropped at the next prune.
        val entry = Entry(
            key = sbn.key,
            app = p.app,
            appLabel = p.appLabel,
            who = p.who,
            text = p.redactedText.take(160),
            atMs = p.postTime,
            actionIntent = pi,
            remoteInputs = ri,
        )
        // Pruning runs before the insert, so stale entries never stay in the map alongside the new
        // one.
        synchronized(lock) {
            pruneLocked(System.currentTimeMillis())
            map.remove(entry.key)   // re-add at the end (most recent)
            map[entry.key] = entry
        }
    }

    /** Seed from active notifications. Oldest first, so later arrivals end up most recent. */
    fun seed(ctx: Context, active: Array<out StatusBarNotification>?) {
        // A null array does nothing; sorting by post time makes insertion order follow posting
        // order.
        active?.sortedBy { it.postTime }?.forEach { sbn -> capture(ctx, sbn) }
    }

    // A reply action has an intent and at least one RemoteInput. Notification
    // actions are checked first, then the WearableExtender actions.
    private fun findReplyAction(n: Notification): Notification.Action? {
        n.actions?.firstOrNull { it.actionIntent != null && !it.remoteInputs.isNullOrEmpty() }?.let { return it }
        // If building or reading the WearableExtender throws, the result is null, so `capture`
        // skips the notification.
        return try {
            Notification.WearableExtender(n).actions.firstOrNull {
                it.actionIntent != null && !it.remoteInputs.isNullOrEmpty()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The caller must hold `lock`. The comparison is strict, so an entry exactly 7,200,000 ms old
     * survives and is pruned one millisecond later.
     */
    private fun pruneLocked(now: Long) {
        val it = map.entries.iterator()
        while (it.hasNext()) {
            val e = it.next().value
            if (now - e.atMs > TTL_MS) it.remove()
        }
    }

    /** Lists the cached reply targets, newest first, at most [MAX_ITEMS]. */
    fun targets(ctx: Context): JSONObject {
        if (!NotificationAccess.enabled(ctx)) return LumenAccess.err("needs_access")
        // The list is copied under the lock, so the JSON is built without holding it.
        val snapshot = synchronized(lock) {
            pruneLocked(System.currentTimeMillis())
            // Ordering is by post time, not insertion order; with 25 live entries only the 20
            // newest are returned.
            map.values.sortedByDescending { it.atMs }.take(MAX_ITEMS)
        }
        val arr = JSONArray()
        snapshot.forEach { e ->
            arr.put(JSONObject()
                .put("key", e.key)
                .put("app", e.app)
                .put("appLabel", e.appLabel)
                .put("who", e.who)
                .put("text", e.text)
                .put("at", Instant.ofEpochMilli(e.atMs).toString()))
        }
        return JSONObject().put("ok", true).put("data", arr)
    }

    /**
     * Fire the reply action for [text]. A given notification [key] selects the
     * entry directly. Otherwise entries are filtered by app (exact or substring
     * on package or label); with a person, the best match on `who` wins (exact,
     * then prefix, then substring; newest on ties), without one the newest entry.
     */
    fun reply(ctx: Context, args: JSONObject): JSONObject {
        if (!NotificationAccess.enabled(ctx)) return LumenAccess.err("needs_access")
        val text = args.optString("text").trim()
        if (text.isEmpty()) return LumenAccess.err("bad_args")
        val key = args.optString("key").trim()
        val who = args.optString("who").trim()
        val app = args.optString("app").trim()
        // A key or a person is required; an app name alone is rejected.
        if (key.isEmpty() && who.isEmpty()) {
            return LumenAccess.err("say who to reply to")
        }

        val target = synchronized(lock) {
            pruneLocked(System.currentTimeMillis())
            if (key.isNotEmpty()) {
                // A key lookup ignores `who` and `app`; an unknown or pruned key yields null.
                map[key]
            } else {
                val wantApp = app.lowercase(Locale.ROOT)
                // An empty app keeps every entry; otherwise matching is case-insensitive, so
                // "mail" matches package "com.example.mail".
                val candidates = map.values.filter { e ->
                    wantApp.isEmpty() ||
                            e.app.lowercase(Locale.ROOT) == wantApp ||
                            e.appLabel.lowercase(Locale.ROOT) == wantApp ||
                            e.app.lowercase(Locale.ROOT).contains(wantApp) ||
                            e.appLabel.lowercase(Locale.ROOT).contains(wantApp)
                }
                val wantWho = who.lowercase(Locale.ROOT)
                if (wantWho.isEmpty()) {
                    candidates.maxByOrNull { it.atMs }
                } else {
                    var best: Entry? = null
                    // Because the score starts at 0, entries whose `who` does not contain the name
                    // never become the target.
                    var bestScore = 0
                    for (e in candidates) {
                        val w = e.who.lowercase(Locale.ROOT)
                        val score = when {
                            w == wantWho -> 100
                            w.startsWith(wantWho) -> 80
                            w.contains(wantWho) -> 60
                            else -> 0
                        }
                        if (score < bestScore) continue
                        // Worked case for "ann": "Ann Lee" at 100 scores 80; "Ann" at 50 scores
                        // 100 and replaces it; another "Ann" at 200 ties on 100 and wins as newer.
                        // An equal score with an older or equal time is skipped.
                        if (score == bestScore && (score <= 0 || e.atMs <= (best?.atMs ?: 0L))) continue
                        bestScore = score
                        best = e
                    }
                    best
                }
            }
        }
        if (target == null) {
            // The message names the person first, then the app, matching what the caller supplied.
            return LumenAccess.err(when {
                who.isNotEmpty() -> "no recent message from $who to reply to"
                app.isNotEmpty() -> "no recent message on $app to reply to"
                else -> "no recent message to reply to"
            })
        }

        // Fill every RemoteInput resultKey with the same text.
        val reply = Intent()
        val results = Bundle()
        // Every declared result key receives the same text, so an app that reads any of its keys
        // sees the reply.
        for (ri in target.remoteInputs) results.putCharSequence(ri.resultKey, text)
        RemoteInput.addResultsToIntent(target.remoteInputs, reply, results)
        // Mark the results as free-form input (API 28+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) RemoteInput.setResultsSource(reply, RemoteInput.SOURCE_FREE_FORM_INPUT)

        return try {
            // The `reply` intent is passed as fill-in data, so the result bundle reaches the
            // posting app along with the PendingIntent.
            target.actionIntent.send(ctx, 0, reply)
            JSONObject().put("ok", true).put("data", JSONObject()
                .put("sent", true)
                .put("who", target.who)
                .put("app", target.app))
        } catch (_: PendingIntent.CanceledException) {
            // A canceled PendingIntent can never be sent again, so the entry is dropped and later
            // replies do not pick it.
            synchronized(lock) { map.remove(target.key) }
            LumenAccess.err("reply action expired")
        } catch (e: Exception) {
            // Other failures leave the entry cached, so a later reply can try it again.
            LumenAccess.err("could not send reply: " + e.message)
        }
    }
}
