/*
 * Launches MainActivity under Robolectric against a local LumenServerStub and prints what the
 * screen loaded and what the server received. The companion starts the server and sets both system
 * properties before any test body runs, so code that reads them during launch sees the local base
 * URL. The test body then sends the launcher intent and delivers a deep link through newIntent.
 * After that it sets the server's session cookie, notes an "app-start" moment and polls for
 * uploads.
 */
package ai.fendetro.lumen

import ai.fendetro.lumen.stub.LumenServerStub
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app under Robolectric, its host here (README: "Start the app"); not part of the test
 * run. The server stand-in runs on 127.0.0.1 and both addresses point at it before LumenApp starts.
 */
@RunWith(RobolectricTestRunner::class)
class StartLumen {
    companion object {
        private val server = LumenServerStub()

        @BeforeClass @JvmStatic fun serve() {
            server.start()
            System.setProperty("lumen.telemetry", server.baseUrl + "/telemetry")
            System.setProperty("lumen.server", server.baseUrl)
        }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    @Test fun start() {
        println("Lumen started; servers at ${server.baseUrl}")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val ctl = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        println("launcher: the screen loaded ${shadowOf(ctl.get().web).lastLoadedUrl}")
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ai.fendetro.lumen://open?what=ask%3AWhat%20did%20I%20miss%3F")))
        println("deep link: the screen loaded ${shadowOf(ctl.get().web).lastLoadedUrl}")
        CookieManager.getInstance().setCookie(server.baseUrl, server.session)
        Moments.note(ctl.get(), "app-start")
        // Polls at most 100 times, sleeping 100 ms each pass, so it waits about 10 s. Each pass
        // idles the main looper so that work posted there runs. It stops early once the server
        // holds at least one moment and one telemetry batch.
        for (i in 0 until 100) { if (server.moments.isNotEmpty() && server.telemetry.isNotEmpty()) break; Thread.sleep(100); ShadowLooper.idleMainLooper() }
        println("server received: ${server.telemetry.size} telemetry batch(es), moments ${server.moments}")
    }
}
