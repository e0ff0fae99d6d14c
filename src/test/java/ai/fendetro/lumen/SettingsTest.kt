/*
 * Checks vault access, notification preferences, device settings and live updates against
 * Robolectric's files and system services. The vault test builds a notes folder under filesDir and
 * hands it to Vault.keep as a document tree, so vaultList and vaultWrite work through that tree.
 * The settings tests grant or deny Do Not Disturb access and the WRITE_SETTINGS app-op with
 * shadows, then read the result back from AudioManager, NotificationManager and Settings.System.
 * run() wraps pairs into the JSON args, and set() always passes the value as a string.
 */
package ai.fendetro.lumen

import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Process
import android.provider.Settings
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The blank literals ("" keys, empty trim/split sets, "" open modes) are the first commit's hidden
// strings: these tests take the code as it reads.
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val am get() = app.getSystemService(AudioManager::class.java)
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    private fun run(method: String, vararg kv: Pair<String, Any>) = ServiceActions.run(app, method, JSONObject(mapOf(*kv)))
    /**
     * Sets this app's WRITE_SETTINGS app-op: MODE_ERRORED denies the change and MODE_ALLOWED
     * grants it.
     */
    private fun canWrite(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, mode)
    private fun set(name: String, value: String) = run("setting", "name" to name, "value" to value)

    @Test fun vaultKeepsListsAndWritesThroughTheDocumentTree() {
        assertEquals("no vault chosen", run("vaultList").getString("error"))
        val dir = File(app.filesDir, "Notes")
        // Makes one note four folders deep, one in a hidden folder, one under Trash, one in a
        // subfolder and one at the root.
        for (f in listOf("a/b/c/d/deep.md", "a/top.md", ".obsidian/x.md", "Trash/old.md", "today.md")) File(dir, f).apply { parentFile!!.mkdirs(); writeText("x") }
        // keep is expected to answer with the chosen folder's name.
        assertEquals("""{"":true,"data":{"picked":"Notes"}}""", Vault.keep(app, FolderDocumentsProvider.tree(dir)).toString())
        val d = run("vaultList").getJSONObject("data")
        assertEquals("Notes", d.getString("name"))
        fun list(k: String) = d.getJSONArray(k).let { a -> (0 until a.length()).map { a.getString(it) } }
        // a/b/c/d lies past the limit, and .obsidian and Trash are expected to be left out.
        assertEquals(listOf("a", "a/b", "a/b/c"), list("folders"))   // three levels deep
        // Only the two shallow notes outside the hidden and Trash folders are expected.
        assertEquals(setOf("a/top.md", "today.md"), list("notes").toSet())
        // past 400 notes the newest still lead, though walked last
        for (i in 0..400) File(dir, "a/old/$i.md").apply { parentFile!!.mkdirs(); writeText("x"); setLastModified(1_000_000_000_000) }
        val notes = run("vaultList").getJSONObject("data").getJSONArray("notes")
        // Both recent notes are expected in the first two places of the list.
        assertEquals(setOf("a/top.md", "today.md"), setOf(notes.getString(0), notes.getString(1)))
        // a path is one segment; the note is made, then opening it with mode "" fails
        val w = run("vaultWrite", "path" to "inbox", "text" to "call mum")
        // The error carries the exception message after "could not write: ".
        assertEquals("could not write: Bad mode: ", w.getString("error"))
        // The file exists even though the write failed.
        assertTrue(File(dir, "inbox").exists())
        run("vaultWrite", "path" to "inbox", "text" to "again")
        // Writing the same path again makes "inbox 2" rather than reusing "inbox".
        assertTrue(File(dir, "inbox 2").exists())
        // Each bad path is expected to give the error ""; p is the assertion message, so a failure
        // names the path.
        for (p in listOf("", "..", ".hidden")) assertEquals(p, "", run("vaultWrite", "path" to p, "text" to "x").getString("error"))
        // Blank text is refused even with a valid path.
        assertEquals("nothing to write", run("vaultWrite", "path" to "inbox", "text" to " ").getString("error"))
    }

    @Test fun notifPrefsDefaultOnAndKeepWhatIsSet() {
        // Both preferences read true before anything is stored.
        assertTrue(NotifPrefs.otpCopy(app) && NotifPrefs.callCard(app))
        NotifPrefs.setOtpCopy(app, false); NotifPrefs.setCallCard(app, false)
        assertFalse(NotifPrefs.otpCopy(app) || NotifPrefs.callCard(app))
    }

    @Test fun knobsReadTheDevice() {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        am.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255)
        val d = run("settings").getJSONObject("data")
        // Full volume reads as 100 percent and brightness 255 as 100. Rotation and timeout are not
        // set here, so false and 30 seconds come from the device values.
        assertEquals(listOf(100, "vibrate", 100, false, 30),
            listOf("volume", "ringer", "brightness", "autoRotate", "screenTimeoutSeconds").map { d[it] })
    }

    @Test fun knobsWithoutAccessOpenTheSettingsPage() {
        // Without Do Not Disturb policy access the call fails and opens the access settings
        // screen.
        assertEquals("needs Do Not Disturb access: the settings page is open, switch Lumen on there, then ask again",
            set("silent", "true").getString("error"))
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        am.ringerMode = AudioManager.RINGER_MODE_SILENT   // leaving silent changes Do Not Disturb too
        assertTrue(set("vibrate", "true").getString("error").startsWith("needs Do Not Disturb access"))
        // The ringer stays silent because the change was refused.
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.ringerMode)
        canWrite(AppOpsManager.MODE_ERRORED)
        // With the app-op errored, the brightness change is refused and the write-settings screen
        // opens for this package.
        assertTrue(set("brightness", "50").getString("error").startsWith("needs permission to change system settings"))
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, it.action); assertEquals("package:ai.fendetro.lumen", it.dataString) }
        // "wifi" is not one of the settings this method handles.
        assertEquals("unknown setting; use toggle for Quick Settings switches", set("wifi", "on").getString("error"))
    }

    @Test fun knobsSetEachSwitch() {
        // Both grants are needed: policy access for ringer and filter changes, and WRITE_SETTINGS
        // for system settings.
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        canWrite(AppOpsManager.MODE_ALLOWED)
        // done() answers under the key "", and "on" is "" or "true"
        assertEquals("""{"":true,"data":{"silent":""}}""", set("silent", "true").toString())
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.ringerMode)
        // "no" switches silent off and returns the ringer to normal.
        assertEquals("off", set("silent", "no").getJSONObject("data").getString("silent"))
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.ringerMode)
        set("", "")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        set("vibrate", "true")
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.ringerMode)
        // volumes are percents, capped at 100; "50%" is no number
        val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // 150 is capped to 100%, which sets the alarm stream to its maximum index.
        assertEquals("100%", set("alarmVolume", "150").getJSONObject("data").getString("alarmVolume"))
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals("value is a percent", set("volume", "50%").getString("error"))
        val cr = app.contentResolver
        set("screenTimeout", "5"); set("autoRotate", "true"); set("brightness", "0")
        // 5 seconds is stored as 15 000 ms and brightness 0 as 3, so both are raised to a floor.
        // autoRotate true is stored as 1, and brightness is switched to manual mode.
        assertEquals(listOf(15_000, 1, 3, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL), listOf(Settings.System.SCREEN_OFF_TIMEOUT,
            Settings.System.ACCELEROMETER_ROTATION, Settings.System.SCREEN_BRIGHTNESS, Settings.System.SCREEN_BRIGHTNESS_MODE).map { Settings.System.getInt(cr, it) })
        assertEquals("value is a percent", set("brightness", "max").getString("error"))
    }

    @Test fun liveUpdatesPostOneProgressCardPerId() {
        // The open target "ask:status" is expected in the content intent as a percent-encoded what
        // parameter.
        val args = JSONObject().put("", "dl").put("title", "Downloading").put("text", "map tiles").put("progress", 140).put("open", "ask:status")
        assertEquals("""{"":true,"data":{"":"dl","shown":true,"done":false,"promoted":false}}""", ServiceActions.run(app, "live", args).toString())
        // The card is posted with tag "live:" plus the id, and notification id 2000.
        var n = shadowOf(nm).getNotification("live:dl", 2000)
        // The progress of 140 is clamped to 100.
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("ai.fendetro.lumen://open?what=ask%3Astatus", shadowOf(n.contentIntent).savedIntent.dataString)
        // Posting again with the same id replaces the card rather than adding a second one.
        LiveUpdates.post(app, args.put("done", true).put("text", "ready"))
        n = shadowOf(nm).getNotification("live:dl", 2000)
        assertEquals(1, shadowOf(nm).allNotifications.size)
        // A done card can be swiped away and is no longer ongoing.
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0 && n.flags and Notification.FLAG_ONGOING_EVENT == 0)
        // It times out after ten minutes.
        assertEquals(10 * 60_000L, n.timeoutAfter)
        LiveUpdates.post(app, JSONObject().put("", "x").put("title", "Busy"))
        // Without a progress value the bar is indeterminate.
        assertTrue(shadowOf(nm).getNotification("live:x", 2000).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        // without the "" id (or a title) nothing is posted
        assertEquals("""{"ok":false,"error":""}""", LiveUpdates.post(app, JSONObject().put("id", "y").put("title", "t")).toString())
    }
}
