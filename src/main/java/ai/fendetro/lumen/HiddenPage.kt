/*
 * Loads one https page in an unattached WebView, runs a list of scripted steps against it one at a
 * time, and hands a summary of the resulting page to done. run starts the load, and the first
 * onPageFinished starts step at index 0. Each step injects FIND plus ACT as one function and waits
 * 2.5 s before moving on. After the last step, READ collects the page and parse wraps it. Every
 * exit (bad URL, timeout, a missing element, the final read) goes through finish, which tears down
 * the WebView. The fields web and finished are shared so late callbacks do nothing.
 */
package ai.fendetro.lumen

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject

// Runs scripted steps on an offscreen WebView (https only, navigation and requests filtered by
// WebGuard) and reports the final page contents, or an error, to done exactly once.
class HiddenPage(private val ctx: Context, private val done: (JSONObject) -> Unit) {

    /**
     * Every delayed step and the timeout are posted on this handler, so finish can cancel all of
     * them with one removeCallbacksAndMessages call.
     */
    val main = Handler(Looper.getMainLooper())
    private var web: WebView? = null
    /**
     * Set by the first finish; the timeout, a missing-element read and the final read can all race
     * to report, and only the first one reaches done.
     */
    private var finished = false

    fun run(url: String, steps: JSONArray) {
        // A null result means the URL was rejected, and done receives the error before any WebView
        // is created.
        val start = Sessions.httpsOnly(url)
            ?: return finish(JSONObject().put("ok", false).put("error", "https only"))
        val w = WebView(ctx); web = w
        Sessions.configure(w)
        // The WebView is never attached to a window, so it is given a fixed 1080x2200 size here so
        // that pages lay out and innerText and scrollIntoView work.
        w.measure(1080, 2200); w.layout(0, 0, 1080, 2200)

        var started = false
        w.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation, so any URL that WebGuard.ok refuses is never
            // loaded.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                !WebGuard.ok(request.url)
            // A null return lets the WebView fetch the request normally; a non-null response
            // replaces the real one.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                WebGuard.block(request.url)
            override fun onPageFinished(view: WebView, loadedUrl: String?) {
                // Only the first page load starts the step chain; later loads caused by clicks,
                // submits or go steps fire this again and are ignored, because step paces itself.
                if (started) return; started = true
                main.postDelayed({ step(steps, 0) }, 2500)
            }
        }
        // Overall 40 s limit for the whole run, counted from the start of the load; finish cancels
        // it if the steps complete sooner.
        main.postDelayed({ finish(JSONObject().put("ok", false).put("error", "the page took too long")) }, 40_000)
        w.loadUrl(start.toString())
    }

    // ---- step executor: each step addresses an element by CSS selector or, failing that, by its text / value / label ----
    private fun step(steps: JSONArray, i: Int) {
        // A null web means finish already ran, so a step still queued on the handler stops here.
        val w = web ?: return
        if (i >= steps.length()) return w.evaluateJavascript(READ) { finish(parse(it)) }
        val s = steps.optJSONObject(i) ?: JSONObject()
        w.evaluateJavascript("(function(s){$FIND\n$ACT)($s)") { r ->
            if (r?.trim('"') == "missing")
                // The page is still read on failure so the caller sees where the run stopped, with
                // ok forced to false.
                w.evaluateJavascript(READ) { finish(parse(it).put("ok", false)
                    .put("error", "step ${i + 1} found nothing to act on")) }
            else main.postDelayed({ step(steps, i + 1) }, 2500)   // let the page settle, then the next step
        }
    }

    /**
     * READ returns a JSON string, so raw is that string encoded again as a JSON literal; wrapping
     * it as [raw] and calling getString(0) decodes it once, and JSONObject then parses the text.
     * Any failure, including a null result, becomes the could-not-read error.
     */
    private fun parse(raw: String): JSONObject = try {
        JSONObject().put("ok", true).put("data", JSONObject(JSONArray("[$raw]").getString(0)))
    } catch (e: Exception) { JSONObject().put("ok", false).put("error", "could not read the page") }

    private fun finish(result: JSONObject) {
        if (finished) return; finished = true
        // The cleanup runs in this order: cancel pending steps and the timeout, flush cookies,
        // then destroy the WebView before done runs, so done never sees a live page.
        main.removeCallbacksAndMessages(null)
        CookieManager.getInstance().flush()   // persist cookies to storage
        web?.destroy(); web = null; done(result)
    }

    companion object {
        /**
         * Text is capped at 5000 chars with runs of three or more newlines collapsed to one blank
         * line. Links are limited to 40 that have text, with labels cut to 80 chars. Fields are
         * capped at 40, and each label falls back from the label element to placeholder,
         * aria-label and then inner text.
         */
        private const val READ = "(function(){var t=document.body?document.body.innerText:'';\n" +
            "var links=[].slice.call(document.querySelectorAll('a[href]')).map(function(a){return [a.innerText.trim().slice(0,80),a.href]}).filter(function(x){return x[0]}).slice(0,40);\n" +
            "var fields=[].slice.call(document.querySelectorAll('input:not([type=hidden]),textarea,select,button')).slice(0,40).map(function(e){return {tag:e.tagName.toLowerCase(),type:e.type||'',name:e.name||e.id||'',label:((e.labels&&e.labels[0]&&e.labels[0].innerText)||e.placeholder||e.getAttribute('aria-label')||e.innerText||'').trim().slice(0,60)}});\n" +
            "return JSON.stringify({title:document.title,url:location.href,text:t.replace(/\\n{3,}/g,'\\n\\n').slice(0,5000),links:links,fields:fields});})()"
        // CSS selector first, then an exact, then a partial match on text / value / name / id / placeholder / label
        private const val FIND = "function find(q){try{var e=document.querySelector(q);if(e)return e}catch(_){}q=String(q).toLowerCase().trim();\n" +
            "var all=[].slice.call(document.querySelectorAll('a,button,input,textarea,select,label,[role=button],[onclick]'));\n" +
            "function vals(e){return [e.innerText,e.value,e.name,e.id,e.placeholder,e.getAttribute('aria-label'),e.labels&&e.labels[0]&&e.labels[0].innerText]}\n" +
            "return all.find(function(e){return vals(e).some(function(v){return v&&String(v).toLowerCase().trim()===q})})||all.find(function(e){return vals(e).some(function(v){return v&&String(v).toLowerCase().indexOf(q)>=0})})}"
        /**
         * Only the first key present acts: go, then click, then type, then submit. A step with
         * none of these returns ok and is skipped. The value is set through the prototype's setter
         * before input and change fire, so page scripts that track the native setter see the typed
         * text.
         */
        private const val ACT = "if(s.go){location.href=s.go;return 'ok'}\n" +
            "if(s.click){var e=find(s.click);if(!e)return 'missing';e.scrollIntoView();e.click();return 'ok'}\n" +
            "if(s.type){var f=find(s.type.into);if(!f)return 'missing';f.focus();var d=Object.getOwnPropertyDescriptor(Object.getPrototypeOf(f),'value');if(d&&d.set)d.set.call(f,s.type.text);else f.value=s.type.text;\n" +
            "f.dispatchEvent(new Event('input',{bubbles:true}));f.dispatchEvent(new Event('change',{bubbles:true}));return 'ok'}\n" +
            "if(s.submit){var g=(document.activeElement&&document.activeElement.form)||document.querySelector('form');if(!g)return 'missing';if(g.requestSubmit)g.requestSubmit();else g.submit();return 'ok'}\n" +
            "return 'ok'}"
    }
}
