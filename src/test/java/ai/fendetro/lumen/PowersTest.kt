/*
 * Checks the device powers against content providers registered under the platform authorities for
 * SMS, call log, calendar, media and contacts. Each provider serves fixed rows and refuses reads
 * while its permission is not granted. Tests grant only some permissions and then check both the
 * data returned and which sections are left out or flagged off. Other platform services are driven
 * through Robolectric shadows, and the SMS binder through a reflective proxy registered with the
 * service manager.
 */
package ai.fendetro.lumen

import android.Manifest.permission as P
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Binder
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowServiceManager
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy

/** A device provider as the host gives it: rows by column name, reads refused without [perm]. */
open class HostProvider(private val perm: String? = null, private val rows: (Uri) -> List<Map<String, Any?>>) : ContentProvider() {
    /**
     * inserted keeps each ContentValues passed to insert in order, so a test can read what a save
     * wrote.
     */
    val inserted = mutableListOf<ContentValues>()
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        // checkSelfPermission returns 0 for a granted permission, so any other result refuses the
        // read with a SecurityException named after the permission.
        if (perm != null && RuntimeEnvironment.getApplication().checkSelfPermission(perm) != 0) throw SecurityException(perm)
        // Values are picked by the requested projection, so a column a row lacks comes back null;
        // the projection must not be null because it defines the cursor's columns.
        return MatrixCursor(p).apply { rows(u).forEach { r -> addRow(p!!.map { r[it] }) } }
    }
    /**
     * The returned id is 40 plus the number of inserts so far, so the first insert gets 41; the
     * contact-save test expects 41 as the raw contact id.
     */
    override fun insert(u: Uri, v: ContentValues?): Uri { inserted += v!!; return ContentUris.withAppendedId(u, inserted.size + 40L) }
    override fun getType(u: Uri): String? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * Asserts the array holds exactly one object and returns it.
 */
fun org.json.JSONArray.only(): JSONObject { assertEquals(1, length()); return getJSONObject(0) }

/**
 * Registers p under authority with the shadow content resolver and returns it, so a test keeps a
 * handle on its inserts.
 */
fun registerHost(authority: String, p: HostProvider) = p.also { ShadowContentResolver.registerProviderInternal(authority, it) }

@RunWith(RobolectricTestRunner::class)
class PowersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Rows carry this fixed millisecond time as their date, and the music row stores it in seconds
     * as t0 / 1000.
     */
    private val t0 = 1_700_000_000_000L

    private fun hosts(): HostProvider {
        // The first row is sent (type 2) and read, the second received (type 1) and unread; this
        // provider ignores the selection, so each query gets both rows.
        registerHost(Telephony.Sms.CONTENT_URI.authority!!, HostProvider(P.READ_SMS) { listOf(
            mapOf("address" to "555", "body" to "Pizza party at 8?", "date" to t0, "type" to 2, "read" to 1),
            mapOf("address" to "555", "body" to "See you", "date" to t0 - 1, "type" to 1, "read" to 0)) })
        registerHost(CallLog.AUTHORITY, HostProvider(P.READ_CALL_LOG) { listOf(mapOf("name" to "Pizza Palace")) })
        registerHost("com.android.calendar", HostProvider(P.READ_CALENDAR) { listOf(
            mapOf("title" to "Pizza night", "begin" to t0, "eventLocation" to "Luigi's"), mapOf("title" to "Dentist", "begin" to t0)) })
        // The media provider tells images from audio by an images path segment in the URI.
        registerHost(MediaStore.AUTHORITY, HostProvider { u -> if ("images" in u.pathSegments)
            listOf(mapOf("_id" to 3L, "datetaken" to t0, "bucket_display_name" to "Pizza", "_display_name" to "a.jpg"))
            else listOf(mapOf("_id" to 7L, "title" to "Song", "duration" to 185_000L, "date_added" to t0 / 1000, "artist" to "Ann", "album" to "Hits")) })
        return registerHost(ContactsContract.AUTHORITY, HostProvider(P.READ_CONTACTS) {
            listOf(mapOf("display_name" to "Ann", "data1" to "555")) })
    }

    @Test fun lifeSearchAndTheInboxReadTheHostsProviders() {
        hosts()
        // The call log permission is left ungranted, so lifeSearch answers calls_off rather than
        // failing.
        shadowOf(app).grantPermissions(P.READ_SMS, P.READ_CONTACTS, P.READ_CALENDAR)
        val inbox = Powers.smsInbox(app, "", 5)
        assertEquals(2, inbox.length())
        // Index 1 is the received, unread row, and its number is matched to the contact's name.
        val m = inbox.getJSONObject(1)
        assertEquals(listOf("555", "Ann", "See you", false, true), listOf(m["number"], m["name"], m["text"], m["sent"], m["unread"]))
        // The question is cut down to pizza party, which matches the sent text but not the
        // calendar title or photo bucket, so those keys are absent; the single word pizza matches
        // both below.
        val r = ServiceActions.run(app, "lifeSearch", JSONObject().put("query", "Where was the pizza party?")).getJSONObject("data")
        assertEquals("pizza party", r["query"])
        val text = r.getJSONArray("texts").only()
        assertEquals(listOf("Ann", "Pizza party at 8?", true), listOf(text["from"], text["text"], text["sent"]))
        assertTrue(r.getBoolean("calls_off"))
        assertEquals("Ann", r.getJSONArray("contacts").only()["name"])
        assertFalse(r.has("calendar") || r.has("photos"))
        val p = Powers.lifeSearch(app, "pizza", "", "", 5)
        assertEquals("Luigi's", p.getJSONArray("calendar").only()["where"])
        assertEquals(3L, p.getJSONArray("photos").only()["id"])
        // The device's SMS store applies the selection: the contact's first name still finds their texts.
        val sms = SQLiteDatabase.create(null).apply { execSQL("create table sms(address text, body text, date integer, type integer)")
            execSQL("insert into sms values ('555', 'See you', $t0, 1)") }
        registerHost(Telephony.Sms.CONTENT_URI.authority!!, object : HostProvider(P.READ_SMS, { emptyList() }) {
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = sms.query("sms", p, s, a, null, null, o) })
        assertEquals("See you", Powers.lifeSearch(app, "ann", "", "", 5).getJSONArray("texts").only()["text"])
    }

    @Test fun smsSendContactSaveAndMedia() {
        val contacts = hosts()
        // The phone's SMS service is the host's part.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISms::class.java))
            { _, m, _ -> when (m.returnType) { Int::class.java -> 1; Boolean::class.java -> false; else -> Binder() } } as ISms)
        assertEquals(1, Powers.smsSend(app, "555", "On my way").getInt("parts"))
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals(listOf("555", listOf("On my way")), listOf(sent.destinationAddress, sent.parts))
        Powers.contactSave(app, "Bo", "777", "")
        // Saving a contact inserts three rows; the second carries raw contact id 41 from the first
        // insert together with the name, and the third carries the number.
        assertEquals(3, contacts.inserted.size)
        assertEquals(listOf(41L, "Bo", "777"), listOf(contacts.inserted[1]["raw_contact_id"], contacts.inserted[1]["data1"], contacts.inserted[2]["data1"]))
        val song = Powers.media(app, false, "", 5).getJSONObject(0)
        // A duration of 185000 ms comes back as 185 seconds, and date_added, stored in seconds,
        // comes back as a date string.
        assertEquals(listOf(185L, "Ann", "2023-11-14"), listOf(song["seconds"], song["artist"], song["added"]))
        val play = Powers.playIntent(true, 9)
        assertEquals(listOf("content://media/external/video/media/9", "video/*"), listOf(play.dataString, play.type))
    }

    @Test fun bluetoothStepsPhoneInfoAndEndCall() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // The bonded device has no name set, and its address is what appears under name.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:55")))
        assertEquals("00:11:22:33:44:55", Powers.bluetooth(app).getJSONArray("paired").getJSONObject(0)["name"])
        val sm = app.getSystemService(SensorManager::class.java)
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sm).addSensor(counter)
        // The worker waits until steps registers a listener, then sends a count of 5000; steps
        // returns that count since restart and 0 for todaySinceFirstCheck on this call.
        Thread { waitFor { shadowOf(sm).listeners.isNotEmpty() }
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(5000f)).build()) }.start()
        val steps = Powers.steps(app)
        assertEquals(listOf(true, 5000, 0), listOf(steps["available"], steps["sinceRestart"], steps["todaySinceFirstCheck"]))
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Without the phone-state permission the network key is left out. Once it is allowed, type
        // 13 is reported as LTE, alongside the carrier and the in-call flag.
        tm.apply { setNetworkOperatorName("Acme"); setDataNetworkType(13); setReadPhoneStatePermission(false) }
        assertFalse(Powers.phoneInfo(app).has("network"))
        tm.setReadPhoneStatePermission(true)
        shadowOf(app.getSystemService(TelecomManager::class.java)).setIsInCall(true)
        val info = Powers.phoneInfo(app)
        assertEquals(listOf("Acme", "LTE", true), listOf(info["carrier"], info["network"], info["inCall"]))
        // endCall answers ended false here.
        assertFalse(Powers.endCall(app).getBoolean("ended"))
    }
}
