/*
 * Tests Speaker, Imaging, HiddenPage, Sessions and LumenOrigin. say() runs Speaker.say on a worker
 * thread because the call returns only after the engine reports. Meanwhile the test thread fires
 * the engine callbacks and idles the main looper. open() and answer() drive a HiddenPage: they
 * fire its page-finished callback, advance the main looper's clock and answer each evaluated
 * script in turn.
 */
package ai.fendetro.lumen

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class WebAndMediaTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())

    /** Speaker.say on another thread; the engine reports [init] and the main looper plays the utterance,
     *  or, with [fail], the engine reports an error where it would have finished. */
    private fun say(text: String, init: Int, fail: Boolean = false): JSONObject {
        var out: JSONObject? = null
        val t = thread { out = Speaker.say(app, text) }
        // Waits until the engine exists, or until say has already returned without making one.
        while (t.isAlive && ShadowTextToSpeech.getLastTextToSpeechInstance() == null) Thread.sleep(5)
        // ?.also skips init when no engine was created, for example when say returned early.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()?.also { shadowOf(it).onInitListener.onInit(init) }
        if (fail) {
            // Waits until the phrase reaches the engine, then swaps the listener so that finishing
            // is reported as ERROR_OUTPUT.
            while (shadowOf(tts).spokenTextList.isEmpty()) Thread.sleep(5)
            val heard = shadowOf(tts).utteranceProgressListener
            tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) = heard.onStart(id)
                override fun onDone(id: String?) = heard.onError(id, TextToSpeech.ERROR_OUTPUT)
                @Deprecated("Deprecated in Java") override fun onError(id: String?) {}
            })
        }
        // The engine's completion is delivered on the main looper, so the loop keeps idling it
        // until say returns.
        while (t.isAlive) { main.idle(); Thread.sleep(5) }
        return out!!
    }

    @Test fun speakerSaysTrimmedTextAndReleasesTheEngine() {
        // Leading and trailing spaces are trimmed in both the spoken text and the reply's "said".
        assertEquals("""{"ok":true,"data":{"said":"Turn left"}}""", say("  Turn left ", TextToSpeech.SUCCESS).toString())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf("Turn left"), tts.spokenTextList)
        // After speaking, the engine is stopped and shut down.
        assertTrue(tts.isShutdown && tts.isStopped)
        // Blank text is answered without creating an engine, so it is called directly on this
        // thread.
        assertEquals("nothing to say", Speaker.say(app, "   ").getString("error"))
        // reset clears the last engine, so the helper waits for a new one instead of initialising
        // the old one.
        ShadowTextToSpeech.reset()
        // An init result other than SUCCESS gives "speech unavailable".
        assertEquals("speech unavailable", say("hi", TextToSpeech.ERROR).getString("error"))
        ShadowTextToSpeech.reset()
        // An error reported after speaking began gives "speech failed".
        assertEquals("speech failed", say("Turn right", TextToSpeech.SUCCESS, fail = true).getString("error"))
    }

    private fun size(dataUrl: String?): Pair<Int, Int> {
        assertTrue(dataUrl!!.startsWith("data:image/jpeg;base64,"))
        // Decodes the base64 part after the comma and returns the JPEG's width and height.
        val b = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(b, 0, b.size).let { it.width to it.height }
    }

    @Test @Config(shadows = [FileImageDecoderShadow::class])
    fun imagingShrinksUriFileAndBitmapToJpeg() {
        Robolectric.setupContentProvider(ScreenshotProvider::class.java, MediaStore.AUTHORITY)
        val uri = ScreenshotProvider.add(app, 7, testImage("note"))   // 560x64
        // A bound of 280 halves 560x64 to 280x32, keeping the aspect ratio.
        assertEquals(280 to 32, size(Imaging.jpegDataUrl(app, uri, 280, 80)))
        // The thumbnail bound is 256 on the longer side: 64 × 256 / 560 ≈ 29.3, which becomes 29.
        assertEquals(256 to 29, size(Imaging.thumbDataUrl(app, uri)))
        assertEquals(140 to 16, size(Imaging.jpegDataUrl(testImage("note"), 140, 80)))
        assertEquals(560 to 64, size(Imaging.jpegDataUrl(testImage("note"), 1024, 80)))   // fits: kept
        val bmp = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888)
        // 2000x1000 with a bound of 500 on the longer side gives 500x250. The passed bitmap is
        // then recycled, so callers must not reuse it.
        assertEquals(500 to 250, size(Imaging.jpegDataUrl(bmp, 500, 95)))
        assertTrue(bmp.isRecycled)
        // what cannot be opened answers null
        assertNull(Imaging.jpegDataUrl(File(app.filesDir, "none.png"), 100, 80))
        assertNull(Imaging.jpegDataUrl(app, Uri.parse("content://nobody/1"), 100, 80))
    }

    /**
     * Reads the private WebView field by reflection; it can be null once the page has cleaned up.
     */
    private fun web(p: HiddenPage) = HiddenPage::class.java.getDeclaredField("web").apply { isAccessible = true }.get(p) as WebView?

    /** Runs `steps` on a page whose load has finished; answers its WebView. */
    private fun open(steps: String, result: Array<JSONObject?>): WebView {
        // The callback stores each reported result in slot 0 of the caller's array.
        val p = HiddenPage(app) { result[0] = it }
        p.run("https://shop.example/cart", JSONArray(steps))
        val w = web(p)!!
        assertEquals("https://shop.example/cart", shadowOf(w).lastLoadedUrl)
        // Fires page-finished by hand, then advances the main looper 2.5 s so the first step's
        // script is evaluated.
        shadowOf(w).webViewClient.onPageFinished(w, "https://shop.example/cart")
        main.idleFor(Duration.ofMillis(2500))
        return w
    }

    /**
     * Answers the most recent evaluateJavascript callback with a raw JSON value, as the WebView
     * would.
     */
    private fun answer(w: WebView, v: String) = shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue(v)
    /**
     * A JSON string literal that wraps the page object, the way evaluateJavascript returns a
     * string result.
     */
    private val page = JSONObject.quote("""{"title":"Cart","text":"2 items"}""")

    @Test fun hiddenPageActsEachStepThenReadsThePage() {
        val r = arrayOfNulls<JSONObject>(1)
        val w = open("""[{"type":{"into":"qty","text":"2"}},{"click":"Checkout"}]""", r)
        // Each step goes into the script as its JSON object in a call at the end of the script.
        assertTrue(shadowOf(w).lastEvaluatedJavascript.endsWith("""({"type":{"into":"qty","text":"2"}})"""))
        answer(w, "\"ok\"")
        main.idleFor(Duration.ofMillis(2500))
        assertTrue(shadowOf(w).lastEvaluatedJavascript.endsWith("""({"click":"Checkout"})"""))
        answer(w, "\"ok\"")
        main.idleFor(Duration.ofMillis(2500))
        // Once every step has answered, the next script reads the page, and its answer becomes
        // "data".
        answer(w, page)
        assertEquals("""{"ok":true,"data":{"title":"Cart","text":"2 items"}}""", r[0].toString())
        // The WebView is destroyed once the result is reported.
        assertTrue(shadowOf(w).wasDestroyCalled())
        // a late timeout reports nothing more
        main.idleFor(Duration.ofSeconds(60)); assertEquals("Cart", r[0]!!.getJSONObject("data").getString("title"))
    }

    @Test fun hiddenPageReportsMissingElementTimeoutAndHttp() {
        val r = arrayOfNulls<JSONObject>(1)
        val w = open("""[{"click":"Nope"}]""", r)
        // The "missing" answer makes step 1 an error, yet the page is still read, so the result
        // carries both "error" and "data".
        answer(w, "\"missing\"")
        answer(w, page)
        assertEquals("step 1 found nothing to act on", r[0]!!.getString("error"))
        assertEquals("Cart", r[0]!!.getJSONObject("data").getString("title"))
        // a page that never finishes loading
        HiddenPage(app) { r[0] = it }.run("https://slow.example/", JSONArray())
        // onPageFinished never fires here; 40 s of main-looper time lets the load timeout report.
        main.idleFor(Duration.ofSeconds(40))
        assertEquals("the page took too long", r[0]!!.getString("error"))
        HiddenPage(app) { r[0] = it }.run("http://shop.example/", JSONArray())
        // A plain http URL is refused at once, before any load starts.
        assertEquals("""{"ok":false,"error":"https only"}""", r[0].toString())
    }

    @Test fun sessionsRememberHostsForgetCookiesAndConfigureViews() {
        Sessions.add(app, "www.shop.example"); Sessions.add(app, "bank.example"); Sessions.add(app, "shop.example")
        assertEquals("""["bank.example","shop.example"]""", Sessions.list(app).toString())
        val cm = CookieManager.getInstance()
        cm.setCookie("https://shop.example", "sid=abc"); cm.setCookie("https://www.shop.example", "pref=dark")
        cm.setCookie("https://bank.example", "sid=keep")
        // Forgetting a host clears its cookies and those of its www subdomain, and leaves other
        // hosts' cookies untouched.
        Sessions.forget(app, "shop.example")
        assertEquals("""["bank.example"]""", Sessions.list(app).toString())
        assertFalse(cm.getCookie("https://shop.example").orEmpty().contains("abc"))
        assertFalse(cm.getCookie("https://www.shop.example").orEmpty().contains("dark"))
        assertEquals("sid=keep", cm.getCookie("https://bank.example"))
        val w = WebView(app)
        w.settings.userAgentString = "Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 Version/4.0 Chrome/130.0 Mobile Safari/537.36"
        Sessions.configure(w)
        // Sessions.configure removes the "; wv" marker and the "Version/4.0" token from the user
        // agent and leaves the rest as it was.
        assertEquals("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/130.0 Mobile Safari/537.36", w.settings.userAgentString)
        with(w.settings) { assertTrue(javaScriptEnabled && domStorageEnabled && !allowFileAccess && !allowContentAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode) }
        assertEquals("shop.example", Sessions.httpsOnly("https://shop.example/a?b=1")!!.host)
        // The rejected inputs: an http scheme, an empty host, no scheme at all, and an empty
        // string.
        for (u in listOf("http://shop.example", "https:///path", "shop.example", "")) assertNull(u, Sessions.httpsOnly(u))
    }

    @Test fun originAllowsOnlyTheAppsOwnHttpsHost() {
        // The scheme and host are compared without regard to case, and the port does not matter.
        for (u in listOf(LumenOrigin.HOME, "https://assistant.example/chat?x=1", "HTTPS://Assistant.Example:8443/"))
            assertTrue(u, LumenOrigin.allows(u))
        // A host in the userinfo, a host only in the query, a subdomain, a blank, a null and an
        // unparseable string are all refused: the parsed host must match exactly.
        for (u in listOf("http://assistant.example", "https://assistant.example@evil.example/", "https://evil.example/?assistant.example",
                "https://sub.assistant.example", " ", null, "::not a url")) assertFalse(u.toString(), LumenOrigin.allows(u))
        // The Uri overload also refuses null.
        assertFalse(LumenOrigin.allows(null as Uri?))
    }
}
