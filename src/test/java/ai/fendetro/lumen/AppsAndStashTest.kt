/*
 * Tests opening apps through ServiceActions, app-name matching and listing in Apps, and the Stash
 * note, search and screenshot-indexing path. Fake apps are added to Robolectric's shadow package
 * manager with install, then an action runs and started() reads the intent it started. Each
 * started() call takes the next recorded intent, so every check has to follow the one call whose
 * intent it inspects. The helpers offMain and testImage are top-level so other test classes can
 * use them.
 */
package ai.fendetro.lumen

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.provider.MediaStore
import androidx.work.ListenableWorker
import com.google.mlkit.common.internal.MlKitInitProvider
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs [f] on another thread (ML Kit's Tasks.await refuses the main thread) and answers its result. */
internal fun <T> offMain(f: () -> T): T = Executors.newSingleThreadExecutor().submit(f).get()

/** Copies a test image (src/test/resources) to a file. */
internal fun testImage(name: String): File = File.createTempFile(name, ".png").apply {
    // A name without a leading slash is looked up beside this class's package in the test
    // resources; a missing image fails at the !! before any file content is written.
    writeBytes(AppsAndStashTest::class.java.getResourceAsStream("$name.png")!!.readBytes())
}

@RunWith(RobolectricTestRunner::class)
class AppsAndStashTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so every use fetches the shadow of the current package
     * manager.
     */
    private val pm get() = shadowOf(app.packageManager)

    /** An installed app with a launcher activity and any extra filters. */
    private fun install(pkg: String, label: String, vararg filters: IntentFilter) {
        val a = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        pm.addOrUpdateActivity(a)
        // Every fake app gets a MAIN/LAUNCHER filter first, so openApp and launchable can find it;
        // any extra filters are added after it.
        for (f in listOf(IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }) + filters)
            pm.addIntentFilterForActivity(ComponentName(pkg, a.name), f)
    }

    private fun open(vararg kv: Pair<String, Any>) = ServiceActions.run(app, "openApp", JSONObject(mapOf(*kv)))
    private fun started() = shadowOf(app).nextStartedActivity

    @Test fun openAppByNameStartsItsLauncherEntry() {
        install("com.example.notes", "Notes")
        assertEquals("""{"ok":true,"data":{"opened":true}}""", open("name" to "notes").toString())
        val i = started()
        assertEquals(ComponentName("com.example.notes", "com.example.notes.Main"), i.component)
        // A plain open starts a new task but does not clear it; CLEAR_TASK is only expected when
        // fresh is passed.
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && i.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK == 0)
        // fresh clears the task; a name that matches nothing opens nothing
        open("pkg" to "com.example.notes", "fresh" to true)
        assertTrue(started().flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // No installed label resembles "zzz", so nothing starts and the error text comes back.
        assertEquals("could not open it", open("name" to "zzz").getString("error"))
    }

    @Test fun linksScreensAndFallbacks() {
        install("com.example.notes", "Notes")
        // a link is bound to the matched app
        open("name" to "Notes", "link" to "notes://today")
        started().let { assertEquals("notes://today", it.dataString); assertEquals("com.example.notes", it.`package`) }
        // a dangerous scheme is never started: the app's launcher entry opens instead
        open("pkg" to "com.example.notes", "link" to "javascript:alert(1)")
        // The refused link is not started; an intent with the MAIN action shows that the launcher
        // entry opened in its place.
        assertEquals(Intent.ACTION_MAIN, started().action)
        // a known screen by class name with its extras
        open("screen" to "wechat.scan")
        started().let {
            // The known screen key maps to a fixed activity class and a boolean extra, both
            // checked here.
            assertEquals("com.tencent.mm.ui.LauncherUI", it.component!!.className)
            assertTrue(it.getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false))
        }
        // only what resolves starts: https falls back to an unbound start, another scheme to the launcher
        shadowOf(app).checkActivities(true)
        // Once checkActivities is on, only intents that resolve can start, so a browser with a
        // VIEW filter for https is installed to give the https URL a handler.
        install("com.example.browser", "Browser", IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        assertTrue(ServiceActions.run(app, "openUrl", JSONObject().put("pkg", "com.example.notes")
            .put("url", "https://a.example/x")).getBoolean("ok"))
        // The notes app has no https filter, so the URL starts with no package and reaches the
        // browser.
        started().let { assertEquals("https://a.example/x", it.dataString); assertNull(it.`package`) }
        open("pkg" to "com.example.notes", "link" to "notes://x")
        assertEquals(Intent.ACTION_MAIN, started().action)
    }

    @Test fun bestMatchScoresAndLaunchableSorts() {
        val rows = listOf("My Files" to "files", "Notes" to "notes", "Notes Pro" to "pro", "Keep" to "keep", "No" to "no", "notes" to "dup")
        // Worked cases: "NOTES" gives the earlier row "Notes" rather than "dup", "myfiles" matches
        // "My Files" despite the space, "iles" matches part of a label, and "no way" and a blank
        // name give null.
        mapOf("NOTES" to "notes", "myfiles" to "files", "notes p" to "pro", "keep notes app" to "keep", "iles" to "files",
            "no way" to null, "  " to null).forEach { (name, pkg) -> assertEquals(name, pkg, Apps.bestMatch(rows, name)) }
        install("com.z", "zebra"); install("com.a", "Alpha"); install("com.blank", " ")
        pm.addOrUpdateActivity(ActivityInfo().apply { packageName = "com.a"; name = "com.a.Second"; nonLocalizedLabel = "Alpha 2"
            applicationInfo = ApplicationInfo().apply { packageName = "com.a" } })
        pm.addIntentFilterForActivity(ComponentName("com.a", "com.a.Second"), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The expected list has one entry per package: com.a shows as "Alpha", not as its second
        // activity "Alpha 2". The blank label is replaced by the package name, this test app
        // appears as "Lumen", and the order is by label ignoring case.
        assertEquals(listOf("Alpha" to "com.a", "com.blank" to "com.blank", "Lumen" to app.packageName, "zebra" to "com.z"),
            Apps.launchable(app))
    }

    @Test fun stashNotesStatsAndSearch() {
        // Counts are compared with the count before the note is saved, so notes already stored
        // before the test do not change the result.
        val before = ServiceActions.run(app, "stashStats", JSONObject()).getJSONObject("data")
        assertTrue(ServiceActions.run(app, "stashNote", JSONObject().put("text", "  Buy oat milk  ")).getJSONObject("data").getBoolean("saved"))
        // Text that is only spaces is refused with bad_args.
        assertEquals("bad_args", ServiceActions.run(app, "stashNote", JSONObject().put("text", " ")).getString("error"))
        val stats = ServiceActions.run(app, "stashStats", JSONObject()).getJSONObject("data")
        assertEquals(before.getLong("notes") + 1, stats.getLong("notes"))
        val hits = ServiceActions.run(app, "stashSearch", JSONObject().put("query", "oat")).getJSONArray("data")
        // A saved note is found under the uri "note:" instead of a media uri.
        assertEquals("note:", hits.getJSONObject(0).getString("uri"))
        assertTrue(hits.getJSONObject(0).getString("snippet").contains("oat"))
        assertEquals(0, ServiceActions.run(app, "stashSearch", JSONObject().put("query", "kumquat")).getJSONArray("data").length())
    }

    @Test @Config(shadows = [TesseractTextRecognition::class, MediaBitmapShadow::class], instrumentedPackages = ["com.google.mlkit.vision.text"])
    fun workerIndexesScreenshotTextButNoSecrets() {
        // The host starts the manifest's providers; Robolectric leaves ML Kit's start-up to the test.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The provider's image list lives outside any one test, so it is emptied before images are
        // added.
        ScreenshotProvider.shots.clear()
        // The images get ids 1, 2 and 3, in the order note, card, password.
        listOf("note", "card", "password").forEachIndexed { i, n -> ScreenshotProvider.add(app, i + 1L, testImage(n)) }
        // The provider is registered under the MediaStore authority, so the worker's image queries
        // reach the test images.
        Robolectric.setupContentProvider(ScreenshotProvider::class.java, MediaStore.AUTHORITY)
        val worker = TestListenableWorkerBuilder<StashWorker>(app).build()
        // doWork waits on ML Kit, which refuses to be awaited on the main thread, so it runs
        // through offMain.
        assertEquals(ListenableWorker.Result.success(), offMain { worker.doWork() })
        fun find(q: String) = ServiceActions.run(app, "stashSearch", JSONObject().put("query", q)).getJSONArray("data")
        val hit = find("dentist friday").getJSONObject(0)
        // Id 1 is the "note" image, so the hit's uri ends in 1.
        assertEquals("content://media/external/images/media/1", hit.getString("uri"))
        assertTrue(hit.getString("snippet"), hit.getString("snippet").contains("Dentist moved to Friday"))
        // Both queries must find nothing, so their two lengths add up to zero.
        assertEquals(0, find("4111").length() + find("tulip").length())
        // the next scan indexes only the new screenshot: the seen ones are skipped
        ScreenshotProvider.add(app, 4L, testImage("note"))
        // Ids 1 to 3 were indexed by the worker, so the scan counts only the new image with id 4.
        assertEquals(1, offMain { Stash.scan(app, 40) })
    }
}
