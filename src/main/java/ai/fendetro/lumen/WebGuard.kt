/*
 * What an offscreen page (HiddenPage) may load: https with a public host only. Localhost,
 * loopback, private and link-local addresses are refused.
 */
package ai.fendetro.lumen

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

object WebGuard {
    private val PRIVATE_V4 = Regex(
        "^(0|10|127)\\.\\d+\\.\\d+\\.\\d+$|^169\\.254\\.\\d+\\.\\d+$|^192\\.168\\.\\d+\\.\\d+$|" +
            "^172\\.(1[6-9]|2\\d|3[01])\\.\\d+\\.\\d+$|^100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\.\\d+\\.\\d+$"
    )

    fun ok(uri: Uri?): Boolean {
        if (uri == null || !uri.scheme.equals("https", ignoreCase = true)) return false
        val host = uri.host?.lowercase()?.trim('[', ']')?.trimEnd('.') ?: return false
        if (host.isEmpty() || host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local")) return false
        if (PRIVATE_V4.matches(host)) return false
        // IPv6 literals: loopback, unspecified, unique-local (fc00::/7) and link-local (fe80::/10).
        if (':' in host) return !(host == "::1" || host == "::" || host.startsWith("fc") ||
            host.startsWith("fd") || Regex("^fe[89ab]").containsMatchIn(host) || host.startsWith("::ffff:"))
        return true
    }

    /** Null lets the request load (ok, or the page's own data:/blob:); else an empty 403. */
    fun block(uri: Uri?): WebResourceResponse? {
        val scheme = uri?.scheme?.lowercase()
        if (ok(uri) || scheme == "data" || scheme == "blob") return null
        return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
    }
}
