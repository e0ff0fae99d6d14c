/*
 * Keeps the most recent assist snapshot (the foreground app's package, its web URI and its visible
 * on-screen text) in one field that capture writes and read serves. capture walks every window's
 * view tree depth first through walk, collecting node text and content descriptions.
 * isSensitiveInput filters out credential-like fields, and the joined text is capped at MAX_CHARS.
 * read returns the snapshot only within TTL_MS of its capture.
 */
package ai.fendetro.lumen

import android.app.assist.AssistStructure
import android.service.voice.VoiceInteractionSession
import android.text.InputType
import android.view.View
import java.time.Instant
import org.json.JSONObject

object AssistContext {
    private const val MAX_CHARS = 6000
    private const val TTL_MS = 120_000L
    /**
     * latest is only ever replaced by a new immutable Snap, so a reader on another thread sees
     * either the old snapshot or the new one whole.
     */
    @Volatile
    private var latest: Snap? = null

    // Skip fields that look like credentials. Two signals: Android's input-type flags (what makes
    // the keyboard hide a password) and the field's autofill hints or id/hint text matching
    // obvious credential words. Such fields are left out of the captured text entirely.
    private val SENSITIVE_HINT = Regex(
        "(?i)(password|passcode|passphrase|creditcard|card.?number|cvv|cvc|security.?code|ssn|otp|pin)"
    )

    private fun isSensitiveInput(node: AssistStructure.ViewNode): Boolean {
        // Variation values only have meaning within their class, so each password variation is
        // checked together with its class.
        val cls = node.inputType and InputType.TYPE_MASK_CLASS
        val vari = node.inputType and InputType.TYPE_MASK_VARIATION
        val isPasswordType =
            (cls == InputType.TYPE_CLASS_TEXT && (vari == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                vari == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                vari == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
            (cls == InputType.TYPE_CLASS_NUMBER && vari == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        if (isPasswordType) return true
        // Autofill hints naming a credential or card / personal-ID are authoritative.
        node.autofillHints?.any { SENSITIVE_HINT.containsMatchIn(it) }?.let { if (it) return true }
        // For editable fields only, match the field's id / hint label — covers EditTexts that
        // don't declare an input type or autofill hint. (Not applied to plain text views.)
        val isEditable = node.inputType != 0 ||
            node.className?.contains("EditText", ignoreCase = true) == true
        if (isEditable) {
            // Example: idEntry "pin_field" with no hint gives "pin_field ", which the pin
            // alternative matches.
            val meta = ((node.idEntry ?: "") + " " + (node.hint ?: ""))
            if (meta.isNotBlank() && SENSITIVE_HINT.containsMatchIn(meta)) return true
        }
        return false
    }

    private class Snap(val app: String, val url: String, val text: String, val atMs: Long)

    fun capture(state: VoiceInteractionSession.AssistState) {
        try {
            val s = state.assistStructure
            val app = s?.activityComponent?.packageName ?: ""
            val url = state.assistContent?.webUri?.toString() ?: ""
            val sb = StringBuilder()
            // last spans all windows, so a piece repeated by the next emitted piece, even across
            // nodes or windows, is stored only once.
            var last = ""
            if (s != null) {
                for (w in 0 until s.windowNodeCount) {
                    if (sb.length >= MAX_CHARS) break
                    val root = s.getWindowNodeAt(w)?.rootViewNode ?: continue
                    // Append each piece once in a row, on its own line, cut to the remaining room.
                    walk(root, sb, 0) { piece ->
                        if (piece.isEmpty() || piece == last || sb.length >= MAX_CHARS) return@walk
                        if (sb.isNotEmpty()) sb.append('\n')
                        // room is measured after the newline. Example: at 5990 characters the
                        // newline makes 5991, so a 20-character piece is cut to 9.
                        val room = MAX_CHARS - sb.length
                        sb.append(if (piece.length <= room) piece else piece.substring(0, room))
                        last = piece
                    }
                }
            }
            val text = sb.toString().trim()
            // A capture that found nothing leaves the previous snapshot in place instead of
            // overwriting it.
            if (app.isNotEmpty() || url.isNotEmpty() || text.isNotEmpty()) {
                latest = Snap(app, url, text, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            // On failure latest is left unchanged, so read keeps serving the earlier snapshot
            // until its TTL lapses.
            Telemetry.warn("assist", "capture failed: ${e.message}")
        }
    }

    fun read(): JSONObject {
        val l = latest ?: return LumenAccess.err("nothing captured")
        // A stale snapshot gives the same error as none at all. One taken 120001 ms ago is
        // rejected; one at exactly 120000 ms is still served.
        if (System.currentTimeMillis() - l.atMs > TTL_MS) return LumenAccess.err("nothing captured")
        return JSONObject().put("ok", true).put(
            "data",
            JSONObject().put("app", l.app).put("url", l.url).put("text", l.text)
                .put("at", Instant.ofEpochMilli(l.atMs).toString())
        )
    }

    private fun walk(node: AssistStructure.ViewNode, sb: StringBuilder, depth: Int, emit: (String) -> Unit) {
        // The depth cap of 48 bounds recursion on deep trees, and the length check stops
        // descending once the buffer is full.
        if (depth > 48 || sb.length >= MAX_CHARS) return
        if (node.visibility != View.VISIBLE) return  // skip hidden subtrees
        // Only this node's own text is withheld; its children are still walked and each is checked
        // on its own.
        if (!isSensitiveInput(node)) {
            // Runs of whitespace, including newlines, collapse to single spaces, so each piece
            // stays on one line of the captured text.
            val text = node.text?.toString()?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
            val desc = node.contentDescription?.toString()?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
            if (text.isNotEmpty()) emit(text)
            if (desc.isNotEmpty() && desc != text) emit(desc)
        }
        for (i in 0 until node.childCount) {
            if (sb.length >= MAX_CHARS) break
            val child = node.getChildAt(i) ?: continue
            walk(child, sb, depth + 1, emit)
        }
    }
}
