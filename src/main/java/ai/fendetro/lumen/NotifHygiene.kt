/*
 * Decides whether a posted notification is worth handling and turns a kept one into a Parsed
 * record. isNoise is a yes-or-no filter on flags, category and progress extras. parse picks a
 * title, a body text and a sender label. It passes title and text through OtpGuard.redact, keeping
 * both raw and redacted copies. openIntent builds the immutable PendingIntent that routes a tap
 * back into MainActivity. No state is held between calls.
 */
package ai.fendetro.lumen

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.service.notification.StatusBarNotification

// Stateless noise filter and parser for posted notifications.
object NotifHygiene {
    /**
     * Carries both the raw title and text and their redacted forms; who is the derived sender
     * label built by parse.
     */
    data class Parsed(
        val key: String, val app: String, val appLabel: String,
        val title: String, val who: String, val rawText: String,
        val redactedTitle: String, val redactedText: String, val postTime: Long
    )

    /**
     * Any single match marks the notification as noise. A plain message with no progress extras,
     * or with progress and max both 0, falls through to false.
     */
    fun isNoise(sbn: StatusBarNotification): Boolean {
        val n = sbn.notification ?: return true
        val flags = n.flags
        if ((flags and Notification.FLAG_ONGOING_EVENT) != 0) return true
        if ((flags and Notification.FLAG_GROUP_SUMMARY) != 0) return true
        if ((flags and Notification.FLAG_FOREGROUND_SERVICE) != 0) return true
        when (n.category) {
            Notification.CATEGORY_TRANSPORT -> return true
            Notification.CATEGORY_PROGRESS -> return true
            Notification.CATEGORY_NAVIGATION -> return true
        }
        val e = n.extras
        if (e != null) {
            if (e.getInt(Notification.EXTRA_PROGRESS_MAX, 0) > 0) return true
            if (e.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE, false)) return true
            if (e.getInt(Notification.EXTRA_PROGRESS, 0) > 0) return true
        }
        return false
    }

    /**
     * Tries big text, then plain text, then the text of the last message bundle, then the last
     * text line. The first non-blank trimmed value wins, otherwise it returns "". For example, a
     * blank big text and a text of " hi " give "hi".
     */
    private fun extractText(e: Bundle?): String {
        if (e == null) return ""
        val big = e.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()?.trim().orEmpty()
        if (big.isNotEmpty()) return big
        val raw = e.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim().orEmpty()
        if (raw.isNotEmpty()) return raw
        val msgs = e.getParcelableArray(Notification.EXTRA_MESSAGES)
        if (!msgs.isNullOrEmpty()) {
            // An entry that is not a Bundle yields an empty string, and the search moves on to the
            // text lines.
            val last = msgs.lastOrNull() as? Bundle
            val m = last?.getCharSequence("text")?.toString()?.trim().orEmpty()
            if (m.isNotEmpty()) return m
        }
        val lines = e.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
        if (!lines.isNullOrEmpty()) {
            val l = lines.lastOrNull()?.toString()?.trim().orEmpty()
            if (l.isNotEmpty()) return l
        }
        return ""
    }

    /**
     * A missing notification leaves title and text empty, so who falls back to the app label.
     */
    fun parse(ctx: Context, sbn: StatusBarNotification): Parsed {
        val n = sbn.notification
        val e = n?.extras
        val app = sbn.packageName
        val label = appLabel(ctx, app)
        val title = e?.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        // Group/conversation title, separate from EXTRA_TITLE.
        val convTitle = e?.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()?.trim().orEmpty()
        val raw = extractText(e)
        // Redact one-time codes from the title and text.
        val (rTitle, rText) = OtpGuard.redact(title, raw)
        // Only the redacted conversation title is kept; the second text result is discarded.
        val (rConv, _) = if (convTitle.isNotEmpty()) OtpGuard.redact(convTitle, raw) else Pair("", "")
        val who = when {
            // A conversation "Team" with a title "Ana" gives "Team: Ana". A title "Team Ana"
            // already contains "team", so it is used alone.
            rConv.isNotEmpty() && rTitle.isNotEmpty() && !rTitle.contains(rConv, ignoreCase = true) -> "$rConv: $rTitle"
            rTitle.isNotEmpty() -> rTitle
            rConv.isNotEmpty() -> rConv
            else -> label
        }
        return Parsed(sbn.key, app, label, title, who, raw, rTitle, rText, sbn.postTime)
    }

    // Opens the app through the open deep link, always as a new task.
    fun openIntent(ctx: Context, open: String, reqCode: Int): PendingIntent = PendingIntent.getActivity(
        ctx, reqCode,
        Intent(Intent.ACTION_VIEW, Uri.parse("ai.fendetro.lumen://open?what=${Uri.encode(open)}"))
            .setClass(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
