/*
 * Runs notifications through the real listener service into the store, triage, triggers and
 * clipboard. A local HTTP server started once for the class serves trigger rules and records
 * moments and telemetry batches. System properties point the app's telemetry and server URLs at it
 * before any test and are cleared after all tests. post builds a StatusBarNotification, adds it to
 * the shadow's active list and calls onNotificationPosted. Server-bound work finishes on other
 * threads, so tests poll with await rather than asserting at once.
 */
package ai.fendetro.lumen

import ai.fendetro.lumen.stub.LumenServerStub
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Process
import android.service.notification.StatusBarNotification
import android.webkit.CookieManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPipelineTest {
    companion object {
        lateinit var stub: LumenServerStub

        /**
         * The properties are set before any test, so code under test reads the local server's URLs
         * from its first use.
         */
        @BeforeClass @JvmStatic fun startStub() {
            stub = LumenServerStub().start()
            System.setProperty("lumen.telemetry", "${stub.baseUrl}/telemetry")
            System.setProperty("lumen.server", stub.baseUrl)
        }

        @AfterClass @JvmStatic fun stopStub() {
            System.clearProperty("lumen.telemetry"); System.clearProperty("lumen.server")
            stub.stop()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val listener = Robolectric.setupService(LumenNotificationListener::class.java)
    /**
     * id gives each posted notification a new number, so keys differ within one test.
     */
    private var id = 0

    private fun post(pkg: String, title: String, text: String): StatusBarNotification {
        val n = Notification.Builder(app, "t").setContentTitle(title).setContentText(text).build()
        val sbn = StatusBarNotification(pkg, pkg, ++id, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
        // Adding to the active list first lets a cancel by the listener show up as the
        // notification leaving activeNotifications.
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)
        return sbn
    }

    /**
     * Calls what every 50 ms until it returns non-null, and fails with "timed out" after 20
     * seconds.
     */
    private fun <T : Any> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    private fun momentCount(kind: String) = stub.moments.count { JSONObject(it).optString("kind") == kind }
    /**
     * Returns true once at least n moments of that kind have arrived, so a test can wait for a
     * second firing as well as the first.
     */
    private fun awaitMoment(kind: String, n: Int = 1) = await { if (momentCount(kind) >= n) true else null }
    /**
     * Signing in means setting the server's session cookie in CookieManager; the moments test
     * shows that without it, or with a stale value, nothing is posted.
     */
    private fun signIn() = CookieManager.getInstance().setCookie(stub.baseUrl, stub.session)
    private fun texts(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it).optString("text") }
    /**
     * Marks pkg quiet through the triage method, whose set object carries a quiet list.
     */
    private fun quiet(pkg: String) = ServiceActions.run(app, "triage", JSONObject().put("set", JSONObject().put("quiet", JSONArray().put(pkg))))

    @Test fun postedNotificationGoesThroughTheListener() {
        signIn()
        // Rule parcel names app shop and text PARCEL and is expected to fire for com.shop with
        // lowercase parcel, while rule other names a who no post uses and must never fire.
        stub.rules = """[{"id":"parcel","app":"shop","text":"PARCEL"},{"id":"other","who":"nobody"}]"""
        ServiceActions.run(app, "refreshTriggers", JSONObject())
        quiet("com.chat")
        val clip = app.getSystemService(ClipboardManager::class.java)

        // A message carrying a code copies the digits to the clipboard and is stored with each
        // digit masked as a bullet, and recentNonHeld returns that masked form.
        post("com.bank", "Bank", "Your verification code is 482913")
        assertEquals("482913", clip.primaryClip!!.getItemAt(0).text)
        assertEquals("Your verification code is ••••••", NotificationStore.recent(1).getJSONObject(0).getString("text"))
        assertEquals(listOf("Your verification code is ••••••"), texts(Triggers.recentNonHeld(app, 60_000, 5)))

        // With copying off, the clipboard keeps its earlier value after another code arrives.
        NotifPrefs.setOtpCopy(app, false)
        clip.setPrimaryClip(ClipData.newPlainText("", "before"))
        post("com.bank", "Bank", "Your PIN is 7731")
        assertEquals("before", clip.primaryClip!!.getItemAt(0).text)

        // A quiet app's notification leaves the active list and is kept in the held log with its
        // sender.
        val held = post("com.chat", "Bob", "lunch?")
        assertFalse(listener.activeNotifications.any { it.key == held.key })
        assertEquals("Bob", NotifTriage.readHeld(app).getJSONObject(0).getString("who"))

        post("com.shop", "Shop", "Your parcel is at the door")
        awaitMoment("trigger:parcel")
        assertEquals(0, momentCount("trigger:other"))
    }

    @Test fun refreshTriggersFetchesTheRulesAgain() {
        signIn()
        stub.rules = """[{"id":"r1","text":"alpha"}]"""
        ServiceActions.run(app, "refreshTriggers", JSONObject())
        // triggerFetches counts rule fetches from the server. After the rules change, the next
        // post still fires r1 a second time while exactly one more fetch is counted.
        val fetched = stub.triggerFetches.get()
        post("com.x", "X", "alpha one")
        awaitMoment("trigger:r1")
        stub.rules = """[{"id":"r2","text":"beta"}]"""
        post("com.x", "X", "alpha beta")
        awaitMoment("trigger:r1", 2)
        assertEquals(fetched + 1, stub.triggerFetches.get())

        // An explicit refresh answers refreshed true and adds one more fetch, after which r2
        // fires.
        assertEquals(true, ServiceActions.run(app, "refreshTriggers", JSONObject()).getJSONObject("data").get("refreshed"))
        post("com.x", "X", "beta two")
        awaitMoment("trigger:r2")
        assertEquals(fetched + 2, stub.triggerFetches.get())
    }

    @Test fun notifyOpensMainActivityWithTheOpenValue() {
        // The open value becomes the what query parameter of the tap intent, which targets
        // MainActivity.
        val r = ServiceActions.run(app, "notify", JSONObject().put("title", "Done").put("text", "Report ready").put("open", "ask:show report"))
        assertTrue(r.getBoolean("ok"))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Done", n.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("show report", tap.data!!.getQueryParameter("what")!!.removePrefix("ask:"))
    }

    @Test fun digestAndLifeSearchReadTheLog() {
        // The quiet app's post appears only under held and the other only under recent, and
        // lifeSearch finds the stored notification from a phrase with a leading article and
        // reports its package.
        quiet("com.chat")
        post("com.chat", "Bob", "quarterly numbers")
        post("com.shop", "Shop", "Pizza party on Friday")
        val d = ServiceActions.run(app, "notifDigest", JSONObject()).getJSONObject("data")
        assertEquals(listOf("quarterly numbers"), texts(d.getJSONArray("held")))
        assertEquals(listOf("Pizza party on Friday"), texts(d.getJSONArray("recent")))

        val found = Powers.lifeSearch(app, "the pizza party", "", "", 5).getJSONArray("notifications")
        assertEquals(listOf("Pizza party on Friday"), texts(found))
        assertEquals("com.shop", found.getJSONObject(0).getString("app"))
    }

    @Test fun telemetryBatchesRequeuesAndRecoversCrash() {
        // events flattens every batch received into its event kinds in arrival order.
        fun events() = stub.telemetry.flatMap { b -> JSONObject(b).getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("kind") } } }
        Telemetry.warn("t-warn", "w")
        Telemetry.error("t-err", "e")
        await { if ("t-err" in events()) true else null }
        assertTrue(events().indexOf("t-warn") < events().indexOf("t-err"))
        assertEquals("android", JSONObject(stub.telemetry.last()).getString("app"))

        // While telemetryDown is set, batches are refused and recorded in dropped; failed events
        // are queued again, so once the server is back one batch carries both t-lost and t-later.
        stub.telemetryDown = true
        Telemetry.error("t-lost", "")
        await { stub.dropped.firstOrNull { "t-lost" in it } }
        // queued after t-lost's batch failed; its flush runs only once that one has finished
        Telemetry.error("t-later", "")
        await { stub.dropped.firstOrNull { "t-later" in it } }
        stub.telemetryDown = false
        Telemetry.error("t-up", "")
        await { stub.telemetry.firstOrNull { "t-lost" in it && "t-later" in it } }

        // A crash file left by a previous process goes out at the next init. Robolectric runs every
        // test in one process where LumenApp has already inited Telemetry, so `started` is cleared.
        val crash = File(app.filesDir, "last-crash.json")
        crash.writeText(JSONObject().put("level", "error").put("kind", "crash").put("msg", "boom").toString())
        // started is a private static flag reset by reflection so init runs again. The crash file
        // must be removed by init, and its crash event must arrive with the batch after t-next.
        Telemetry::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
        Telemetry.init(app)
        assertFalse(crash.exists())
        Telemetry.error("t-next", "")
        await { if ("crash" in events()) true else null }
    }

    @Test fun momentsPostInOrderOnlyWithSession() {
        // Two moments are queued, and flushing with no session or a stale cookie posts nothing.
        // The queue keeps both, so the flush after signing in posts them in the order they were
        // noted.
        Moments.note(app, "m-a")
        Moments.note(app, "m-b")
        Moments.flush(app)
        CookieManager.getInstance().setCookie(stub.baseUrl, "sid=stale")
        Moments.flush(app)
        assertEquals(0, momentCount("m-a"))
        signIn()
        Moments.flush(app)
        assertEquals(listOf("m-a", "m-b"), stub.moments.map { JSONObject(it).getString("kind") }.filter { it.startsWith("m-") })
    }
}
