/*
 * Recognizes one-time codes in notifications. A code is a run of 4 to 8 digits in a title and text
 * that speak of a code, an OTP, a verification, a password or a PIN. redact masks every such run in
 * both strings, digit for digit, so stored and logged copies never hold the code; handle copies the
 * code to the clipboard when NotifPrefs.otpCopy is on. No state is held between calls.
 */
package ai.fendetro.lumen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object OtpGuard {
    /** Words that make a digit run a one-time code; "verif" covers verify and verification. */
    private val CONTEXT = Regex("(?i)code|otp|verif|password|\\bpin\\b")

    /** 4 to 8 digits that are not part of a longer number, so "12345678901" is left alone. */
    private val CODE = Regex("(?<!\\d)\\d{4,8}(?!\\d)")

    /** Title and text are judged together: a title "Verification" makes a code in the text count. */
    private fun speaksOfCode(title: String, text: String) = CONTEXT.containsMatchIn("$title\n$text")

    /** Both strings unchanged when they do not speak of a code; otherwise "1234" becomes "••••". */
    fun redact(title: String, text: String): Pair<String, String> {
        if (!speaksOfCode(title, text)) return Pair(title, text)
        return Pair(mask(title), mask(text))
    }

    private fun mask(s: String) = CODE.replace(s) { "•".repeat(it.value.length) }

    /** Copies the code, the text's first before the title's, as a plain-text clip named after the app. */
    fun handle(ctx: Context, appLabel: String, title: String, rawText: String) {
        if (!NotifPrefs.otpCopy(ctx)) return
        if (!speaksOfCode(title, rawText)) return
        val code = (CODE.find(rawText) ?: CODE.find(title))?.value ?: return
        try {
            val cm = ctx.getSystemService(ClipboardManager::class.java) ?: return
            cm.setPrimaryClip(ClipData.newPlainText("$appLabel code", code))
        } catch (_: Exception) {
            // best-effort: a clipboard that refuses the clip must not break the listener
        }
    }
}
