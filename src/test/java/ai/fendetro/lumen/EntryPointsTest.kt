/*
 * Exercises the app's outside entry points under Robolectric: the speech recognition service, the
 * Quick Settings tile, the home-screen widget, the digest alarm receiver and the hidden WebView
 * page. The platform binder interfaces the code talks to are built as java.lang.reflect.Proxy
 * objects, and each handler records or acts on the one method its test cares about. Private and
 * protected members are reached by reflection. Each test drives one entry point, then reads what
 * it started, posted or scheduled back through Robolectric shadows of the application,
 * NotificationManager, AlarmManager and WebView.
 */
package ai.fendetro.lumen

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Binder
import android.os.IInterface
import android.service.quicksettings.IQSService
import android.service.quicksettings.TileService
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.webkit.WebView
import android.webkit.WebViewClient
import org.robolectric.RuntimeEnvironment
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    /**
     * The runner's application is cast to LumenApp, so these tests run against the app's own
     * Application class.
     */
    private val app = RuntimeEnvironment.getApplication() as LumenApp

    @Test fun recognitionServiceRefusesEveryRequest() {
        // setupService takes the service through its creation lifecycle before its callbacks are
        // invoked directly below.
        val svc = Robolectric.setupService(LumenRecognitionService::class.java)
        val errors = mutableListOf<Int>()
        // The handler records only onError codes and returns null for every call, which fits
        // because IRecognitionListener methods return nothing.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecognitionListener::class.java)) { _, m, a ->
            if (m.name == "onError") errors += a[0] as Int; null
        } as IRecognitionListener
        // The Callback constructor is found among the declared constructors by its parameter count
        // of three and made accessible so it can be built here.
        val ctor = RecognitionService.Callback::class.java.declaredConstructors.first { it.parameterCount == 3 }.apply { isAccessible = true }
        val cb = ctor.newInstance(svc, listener, null) as RecognitionService.Callback
        val cls = LumenRecognitionService::class.java
        // onStartListening and onStopListening are protected on RecognitionService, so they are
        // invoked by reflection with the callback's runtime class as the parameter type; each is
        // expected to report one ERROR_CLIENT, giving two entries in order.
        cls.getDeclaredMethod("onStartListening", Intent::class.java, cb.javaClass).invoke(svc, Intent(), cb)
        cls.getDeclaredMethod("onStopListening", cb.javaClass).invoke(svc, cb)
        assertEquals(listOf(SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_CLIENT), errors)
    }

    @Test fun tileAndWidgetOpenTheTalkScreen() {
        // The system's Quick Settings host is the host's part: it sends the tile's PendingIntent.
        val qs = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, m, a ->
            if (m.name == "startActivity") (a[1] as PendingIntent).send(); null
        } as IQSService
        // queryLocalInterface hands back the proxy, so the tile finds the Quick Settings service
        // in-process without a real binder transaction.
        val host = object : Binder() { override fun queryLocalInterface(d: String): IInterface? = qs }
        val tile = Robolectric.buildService(LumenTile::class.java).create().get()
        // Binding with the host binder and a token in these extras gives the tile the service
        // through which onClick's PendingIntent is sent.
        tile.onBind(Intent().putExtra(TileService.EXTRA_SERVICE, host).putExtra(TileService.EXTRA_TOKEN, Binder()))
        tile.onClick()
        assertEquals(OverlayActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The widget check creates an orb-layout widget and clicks its orb view, expecting the
        // same overlay activity to start.
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val id = awm.createWidget(LumenWidget::class.java, R.layout.widget_orb)
        awm.getViewFor(id).findViewById<android.view.View>(R.id.orb).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(OverlayActivity::class.java.name, started.component?.className)
    }

    @Test fun digestAlarmPostsTheDigestAndArmsTheNext() {
        // One held notification is recorded first so the digest has content; the expected text
        // reflects that single item from the app labelled Chat.
        NotifTriage.recordHeld(app, NotifHygiene.Parsed("k1", "com.chat", "Chat", "Ann", "Ann", "hi", "Ann", "hi", System.currentTimeMillis()))
        DigestReceiver().onReceive(app, Intent(app, DigestReceiver::class.java))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The loop polls up to 100 times at 50 ms, about 5 seconds, until both an alarm and a
        // notification exist, so the receiver may finish off the calling thread; single() then
        // fails if more than one notification was posted.
        for (i in 0 until 100) { if (am.peekNextScheduledAlarm() != null && nm.allNotifications.isNotEmpty()) break; Thread.sleep(50) }
        val n = nm.allNotifications.single()
        assertEquals("1 held: Chat 1", n.extras.getCharSequence("android.text").toString())
        val alarm = am.nextScheduledAlarm
        // The next alarm must target DigestReceiver again and fire in the future, which keeps the
        // digest recurring.
        assertEquals(DigestReceiver::class.java.name, shadowOf(alarm!!.operation).savedIntent.component?.className)
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
    }

    @Test fun hiddenPageRefusesWhatWebGuardRefuses() {
        var result: JSONObject? = null
        // A plain http URL is refused before any load, and the refusal arrives through the
        // callback as the "https only" error.
        HiddenPage(app) { result = it }.run("http://plain.example", JSONArray())
        assertEquals("https only", result!!.getString("error"))
        val page = HiddenPage(app) { }
        page.run("https://public.example", JSONArray())
        // The WebView field is private, so it is read by reflection to reach the WebViewClient the
        // page installed.
        val web = HiddenPage::class.java.getDeclaredField("web").apply { isAccessible = true }.get(page) as WebView
        val client: WebViewClient = shadowOf(web).webViewClient
        // False lets the WebView load a public https page, while every URL in the list below must
        // return true: plain http, localhost, private and link-local IPv4 ranges, and IPv6
        // loopback and link-local literals.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://news.example/a")))
        for (bad in listOf("http://news.example/a", "https://localhost/x", "https://192.168.1.4/", "https://10.1.2.3/",
            "https://127.0.0.1:8080/", "https://169.254.169.254/latest", "https://[::1]/", "https://[fe80::1]/"))
            assertTrue(bad, client.shouldOverrideUrlLoading(web, request(bad)))
        // A subresource request to a private address gets a 403 response, while data: URLs and
        // public https resources return null so the WebView fetches them normally.
        assertEquals(403, client.shouldInterceptRequest(web, request("https://172.16.0.9/api"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(web, request("data:text/plain,hi")))
        assertNull(client.shouldInterceptRequest(web, request("https://cdn.example/app.js")))
        // Draining the main looper runs any WebView work still posted before the test ends.
        ShadowLooper.idleMainLooper()
    }
}
