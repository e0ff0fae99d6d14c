// SKELETON: to be filled (issue 3)
package ai.fendetro.lumen

import android.content.Context

object OtpGuard {
    fun redact(title: String, text: String): Pair<String, String> = TODO()
    fun handle(ctx: Context, appLabel: String, title: String, rawText: String) { TODO() }
}
