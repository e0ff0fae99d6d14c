package ai.fendetro.lumen

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

// Each test class runs in a fresh JVM (surefire reuseForks=false), so LumenApp's one-time start-up
// is seen here by the only test of the class.
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as LumenApp

    @Test fun appStartsHomeAndDeepLinksReachThePage() {
        // LumenApp's start-up: Stash watches the image store, LocalRules listens for the charger.
        assertTrue(shadowOf(app.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isNotEmpty())
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_POWER_CONNECTED) })
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val ctl = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        val web = ctl.get().web
        assertEquals(LumenOrigin.HOME, shadowOf(web).lastLoadedUrl)
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ai.fendetro.lumen://open?what=ask%3AHi%20there")))
        assertEquals("ask:Hi there", Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("what"))
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith(LumenOrigin.HOME))
        // Navigation inside the origin stays; a link outside it leaves the WebView.
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://assistant.example/chat")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/page")))
        assertEquals("https://elsewhere.example/page", shadowOf(app).nextStartedActivity.dataString)
    }
}

// A plain Application: Stash has not started when the voice service reruns LumenApp's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StashWorkTest {
    @Test fun startUpSchedulesTheStashWorkersOnceWorkManagerIsSetUp() {
        // As on a device, the manifest's start-up provider sets WorkManager up first.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ai.fendetro.lumen.androidx-startup")
        Robolectric.buildService(LumenVoiceService::class.java).create().get().onReady()
        val wm = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        fun constraints(name: String) = wm.getWorkInfosForUniqueWork(name).get().single().constraints
        assertTrue(constraints("lumen-stash-charge").requiresCharging())
        assertTrue(constraints("lumen-stash-idle").requiresDeviceIdle())
    }
}
