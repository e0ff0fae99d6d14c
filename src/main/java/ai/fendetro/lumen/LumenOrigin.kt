/*
 * Decides whether a URL belongs to the app's fixed web origin by matching scheme and host exactly,
 * ignoring case.
 */
package ai.fendetro.lumen

import android.net.Uri

/**
 * The app's own web origin. It is a constant, not a setting.
 */
object LumenOrigin {
    const val HOST = "assistant.example"
    const val HOME = "https://$HOST"

    /** True only for the exact scheme and host — which also drops userinfo tricks like
     *  https://<host>@evil.example, whose host is evil.example. */
    fun allows(uri: Uri?): Boolean =
        uri != null && uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(HOST, ignoreCase = true)

    /** String convenience over the same rule. A URL with an explicit port still matches.
     *  Garbage in, DENY out. */
    fun allows(url: String?): Boolean =
        !url.isNullOrBlank() && try { allows(Uri.parse(url)) } catch (e: Exception) { false }
}
