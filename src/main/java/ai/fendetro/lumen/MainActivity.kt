/*
 * The app's screen: the web UI at LumenOrigin.HOME in a WebView. The deep link's `what` and the
 * voice flag reach the page as query parameters of the same name; a new intent reloads with its own
 * values. Navigation outside the origin leaves the WebView and goes out through startExternal.
 */
package ai.fendetro.lumen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

open class MainActivity : Activity() {
    lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        Sessions.configure(web)
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (LumenOrigin.allows(request.url)) return false
                startExternal(this@MainActivity, Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            }
        }
        setContentView(web)
        load(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        load(intent)
    }

    private fun load(intent: Intent?) {
        val page = Uri.parse(LumenOrigin.HOME).buildUpon()
        intent?.data?.getQueryParameter("what")?.let { page.appendQueryParameter("what", it) }
        if (intent?.getBooleanExtra("voice", false) == true) page.appendQueryParameter("voice", "true")
        web.loadUrl(page.build().toString())
    }
}

/** The talk screen: the same page over whatever is showing. */
class OverlayActivity : MainActivity()

/** Opens the talk screen, OverlayActivity, as a new task. */
fun talkIntent(ctx: Context): Intent =
    Intent(ctx, OverlayActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
