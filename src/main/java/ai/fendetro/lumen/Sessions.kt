package ai.fendetro.lumen

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import org.json.JSONArray

/**
 * Hosts the person has connected a web session for, kept in prefs, and the
 * WebView setup used for them.
 */
object Sessions {
    /**
     * `list`, `add` and `forget` all use this one preferences file.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("lumen", Context.MODE_PRIVATE)

    /** Connected hosts, sorted. */
    fun list(ctx: Context): JSONArray = JSONArray(
        prefs(ctx).getStringSet("sessions", emptySet())!!.sorted())

    fun add(ctx: Context, host: String) {
        val h = host.removePrefix("www.")
        // The set returned by getStringSet must not be modified, so a mutable copy is edited and
        // written back.
        val set = prefs(ctx).getStringSet("sessions", emptySet())!!.toMutableSet()
        // A write happens only when the host is new, so a duplicate add leaves prefs untouched.
        if (set.add(h)) prefs(ctx).edit().putStringSet("sessions", set).apply()
    }

    /** Drops the host from the connected list and expires every cookie seen for it. */
    fun forget(ctx: Context, host: String) {
        val h = host.removePrefix("www.")
        val set = prefs(ctx).getStringSet("sessions", emptySet())!!.toMutableSet()
        // The set is written back even when the host was not in it.
        set.remove(h); prefs(ctx).edit().putStringSet("sessions", set).apply()
        val cm = CookieManager.getInstance()
        // Cookies are gathered from both the bare and the www origin.
        for (u in listOf("https://$h", "https://www.$h")) {
            // getCookie gives null when that URL has no cookies.
            val cookie = cm.getCookie(u) ?: continue
            // The cookie string is "name=value; name2=value2", so " sid=abc" yields the name
            // "sid".
            for (c in cookie.split(";")) {
                val name = c.substringBefore("=").trim()
                // Empty names, as from a trailing ";", are skipped.
                if (name.isNotEmpty()) {
                    // Expire it on each domain spelling of the host, as a host cookie and as a
                    // domain cookie (one set with a Domain attribute).
                    for (d in listOf(h, ".$h", "www.$h")) for (a in listOf("", "; Domain=$d"))
                        cm.setCookie("https://$d", "$name=; Max-Age=0; Path=/$a")
                }
            }
        }
        // This persists the expirations to storage.
        cm.flush()
    }

    /** The WebView user agent with its WebView markers removed, so it reads like Chrome. */
    fun browserAgent(web: WebView): String =
        web.settings.userAgentString
            .replace("; wv", "")                 // WebView marker; Chrome doesn't send it
            .replace(Regex(" Version/[\\d.]+"), "")    // WebView adds " Version/4.0"; Chrome sends none

    fun configure(web: WebView) {
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true      // sites keep state
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW  // no mixed content
            // A repeated configure call is harmless, because the markers are already gone and the
            // replacements match nothing.
            userAgentString = browserAgent(web)
        }
        // This view accepts third-party cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
    }

    /** The parsed url if it is https with a host; null = refuse the navigation. */
    fun httpsOnly(url: String): android.net.Uri? = try {
        android.net.Uri.parse(url).takeIf { it.scheme == "https" && !it.host.isNullOrBlank() }
    } catch (e: Exception) { null }      // unparsable never reaches the view
}
