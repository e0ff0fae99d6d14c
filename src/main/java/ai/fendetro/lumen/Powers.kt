/*
 * Exposes the device's messages, call log, contacts, calendar, media, Bluetooth, step count and
 * phone state as JSON for callers that pass in a Context. Every method is a stateless call that
 * queries the matching content provider or system service and maps each row to a small JSONObject,
 * stopping once a caller-given limit is reached. lifeSearch runs one tokenised query across
 * several sources and puts each non-empty result under its own key. The only state kept between
 * calls is the step baseline, stored in the "lumen" shared preferences.
 */
package ai.fendetro.lumen

import android.bluetooth.BluetoothManager
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import android.content.ContentUris
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.util.Locale

object Powers {

    /** Read the SMS inbox; optional substring query. */
    fun smsInbox(ctx: Context, query: String, limit: Int): JSONArray {
        // Rows come newest first, so the array holds the `limit` most recent matching messages.
        val out = JSONArray()
        // A blank query passes null selection and args, which reads every message; otherwise the
        // same %query% pattern is bound to both placeholders, matching body or sender.
        val selection = if (query.isBlank()) null
            else "body LIKE ? OR address LIKE ?"
        val args = if (query.isBlank()) null
            else arrayOf("%$query%", "%$query%")
        // Caches contact lookups per address for this call, so a thread of many messages from one
        // number costs one PhoneLookup query.
        val names = HashMap<String, String>()
        ctx.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ),
            selection, args, "${Telephony.Sms.DATE} DESC"
        )?.use { c ->
            while (c.moveToNext() && out.length() < limit) {
                // A null address becomes "", which is cached and looked up like any other key.
                val address = c.getString(0) ?: ""
                val name = names.getOrPut(address) { contactName(ctx, address) }
                out.put(JSONObject()
                    .put("number", address)
                    .put("name", name)
                    .put("text", (c.getString(1) ?: "").take(400))
                    .put("at", Instant.ofEpochMilli(c.getLong(2)).toString())
                    .put("sent", c.getInt(3) == Telephony.Sms.MESSAGE_TYPE_SENT)
                    .put("unread", c.getInt(4) == 0))
            }
        }
        // Returns an empty array when nothing matches or the provider returns no cursor.
        return out
    }

    /**
     * Resolves a phone number to the first matching contact display name; a missing match, a null
     * cursor or any exception gives "", so callers never see a failure from here.
     */
    private fun contactName(ctx: Context, number: String): String = try {
        ctx.contentResolver.query(
            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)),
            arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null
        )?.use { if (it.moveToFirst()) it.getString(0) ?: "" else "" } ?: ""
    } catch (e: Exception) { "" }

    /**
     * Search texts, notifications, calls, contacts, calendar events and photos
     * in one call.
     *
     * The query is lowercased and split into at most six words, stop words and
     * single letters dropped; a row matches when every word occurs in its
     * fields. Texts, calls, calendar instances and photos are bounded by the
     * `fromIso`..`toIso` range (an unparsable bound leaves that side open).
     *
     * A section is reported only when it has results; a section that lacks
     * permission shows up as `<name>_off`.
     *
     * Photos are reported by id, date and album only.
     */
    fun lifeSearch(
        ctx: Context, query: String, fromIso: String, toIso: String, limit: Int
    ): JSONObject {
        // Words dropped from the query before matching, because they would match almost every row.
        val stop = setOf("the","a","an","my","me","i","about","from","with",
            "that","this","to","of","in","on","for","and","what","when","where",
            "did","was")
        // Splits on any run of characters that are not letters, digits or @ . + ' -, so numbers
        // and addresses stay whole; for example "Where was the pizza party in March?" gives "pizza
        // party march".
        val words = query.lowercase(Locale.ROOT)
            .split(Regex("[^\\p{L}\\p{N}@.+'-]+"))
            .filter { it.length >= 2 && it !in stop }
            .take(6)
        // An empty or unparsable fromIso opens the lower bound at epoch 0.
        val from = try { Instant.parse(fromIso).toEpochMilli() } catch (e: Exception) { 0L }
        // An unparsable toIso opens the upper bound to Long.MAX_VALUE.
        val to = try { Instant.parse(toIso).toEpochMilli() } catch (e: Exception) { Long.MAX_VALUE }
        // Echoes the words actually used, so a caller can tell when stop words or the six-word cap
        // changed the query.
        val out = JSONObject().put("query", words.joinToString(" "))
        // The first word is the only one pushed into a provider filter (the contacts lookup); the
        // remaining words are checked in memory by contains.
        val q0 = words.firstOrNull().orEmpty()

        // Joins every field into one lowercased string, so one word can match the name and another
        // the body; an empty word list matches every row.
        fun contains(vararg fields: String): Boolean {
            if (words.isEmpty()) return true
            val hay = fields.joinToString(" ").lowercase(Locale.ROOT)
            return words.all { hay.contains(it) }
        }
        // Runs one source; an empty result adds no key, a SecurityException adds `<name>_off` =
        // true, and any other exception drops the section, discarding rows already collected for
        // it.
        fun section(name: String, block: () -> JSONArray) {
            try {
                val arr = block()
                if (arr.length() > 0) out.put(name, arr)
            } catch (e: SecurityException) {
                // Reports the missing permission by section name so the caller can tell "denied"
                // apart from "no results".
                out.put("${name}_off", true)
            } catch (e: Exception) { /* section yields nothing */ }
        }

        // The SQL narrows to the date range only, as a word may name the contact; contains then
        // checks every word against the body, number and contact name.
        section("texts") {
            val arr = JSONArray()
            val names = HashMap<String, String>()
            ctx.contentResolver.query(Telephony.Sms.CONTENT_URI,
                arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                    Telephony.Sms.DATE, Telephony.Sms.TYPE),
                "${Telephony.Sms.DATE} BETWEEN ? AND ?",
                arrayOf(from.toString(), to.toString()),
                "${Telephony.Sms.DATE} DESC"
            )?.use { c ->
                while (c.moveToNext() && arr.length() < limit) {
                    val number = c.getString(0) ?: ""
                    val body = c.getString(1) ?: ""
                    // Contact names are looked up before filtering, so a query word naming a
                    // person can match a message whose body never mentions them.
                    val who = names.getOrPut(number) { contactName(ctx, number) }
                    if (!contains(body, number, who)) continue
                    // Shows the contact name when one exists, otherwise the raw number.
                    arr.put(JSONObject().put("from", who.ifEmpty { number })
                        .put("text", body.take(300))
                        .put("at", Instant.ofEpochMilli(c.getLong(2)).toString())
                        .put("sent", c.getInt(3) == Telephony.Sms.MESSAGE_TYPE_SENT))
                }
            }
            arr
        }

        section("notifications") {
            // Delegates to Triggers.search with the already-filtered words and the same limit.
            Triggers.search(ctx, words, limit)
        }

        // Call log rows are filtered only by date in SQL; every query word must then occur in the
        // cached name or the number.
        section("calls") {
            val arr = JSONArray()
            ctx.contentResolver.query(CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
                    CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE),
                "${CallLog.Calls.DATE} BETWEEN ? AND ?",
                arrayOf(from.toString(), to.toString()), "${CallLog.Calls.DATE} DESC"
            )?.use { c ->
                while (c.moveToNext() && arr.length() < limit) {
                    val who = c.getString(0) ?: ""
                    val number = c.getString(1) ?: ""
                    if (!contains(who, number)) continue
                    arr.put(JSONObject().put("who", who.ifEmpty { number })
                        .put("at", Instant.ofEpochMilli(c.getLong(2)).toString())
                        .put("seconds", c.getLong(3))
                        .put("type", when (c.getInt(4)) {
                            // Any call type other than incoming or outgoing is reported as
                            // "missed".
                            CallLog.Calls.INCOMING_TYPE -> "incoming"
                            CallLog.Calls.OUTGOING_TYPE -> "outgoing"
                            else -> "missed"
                        }))
                }
            }
            arr
        }

        // Contacts are skipped when no query word survives, since a filter lookup needs a term;
        // only the first word is used and no date range applies.
        if (q0.isNotEmpty()) section("contacts") {
            val arr = JSONArray()
            ctx.contentResolver.query(
                Uri.withAppendedPath(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(q0)),
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null
            )?.use { c ->
                while (c.moveToNext() && arr.length() < limit) {
                    arr.put(JSONObject()
                        .put("name", c.getString(0) ?: "")
                        .put("number", c.getString(1) ?: ""))
                }
            }
            arr
        }

        section("calendar") {
            val arr = JSONArray()
            // Instances (expanded recurring) over the range, clamped to 400 days either side of now.
            val now = System.currentTimeMillis()
            // Instances takes the begin and end millis as path segments; each side is clamped to
            // 400 days (34,560,000,000 ms) from now, so open bounds such as 0 or Long.MAX_VALUE
            // become now minus or plus 400 days.
            val b = CalendarContract.Instances.CONTENT_URI.buildUpon()
            ContentUris.appendId(b, maxOf(from, now - 86400000L * 400))
            ContentUris.appendId(b, minOf(to, now + 86400000L * 400))
            ctx.contentResolver.query(b.build(),
                arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.EVENT_LOCATION),
                null, null, "${CalendarContract.Instances.BEGIN} DESC"
            )?.use { c ->
                while (c.moveToNext() && arr.length() < limit) {
                    val title = c.getString(0) ?: ""
                    val where = c.getString(2) ?: ""
                    if (!contains(title, where)) continue
                    arr.put(JSONObject().put("title", title)
                        .put("at", Instant.ofEpochMilli(c.getLong(1)).toString())
                        .put("where", where))
                }
            }
            arr
        }

        section("photos") {
            // Free-text matches bucket and file name; an empty query with a
            // date range returns the photos taken in that range.
            val arr = JSONArray()
            // Whether a range was requested depends on the raw strings being non-empty, not on
            // whether they parsed.
            val window = fromIso.isNotEmpty() || toIso.isNotEmpty()
            ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DISPLAY_NAME),
                "${MediaStore.Images.Media.DATE_TAKEN} BETWEEN ? AND ?",
                arrayOf(from.toString(), to.toString()),
                "${MediaStore.Images.Media.DATE_TAKEN} DESC"
            )?.use { c ->
                while (c.moveToNext() && arr.length() < limit) {
                    val album = c.getString(2) ?: ""
                    val name = c.getString(3) ?: ""
                    // Without a window, every word must occur across album and file name together;
                    // an empty query then returns recent photos in the range, capped at limit.
                    if ((!window || words.isNotEmpty()) && !contains(album, name)) continue
                    // With a window, each word must occur in the album or in the file name on its
                    // own, and an empty word list lets every photo in the range through.
                    if (window && !words.all {
                            album.lowercase(Locale.ROOT).contains(it) ||
                            name.lowercase(Locale.ROOT).contains(it) }) continue
                    arr.put(JSONObject().put("id", c.getLong(0))
                        .put("at", Instant.ofEpochMilli(c.getLong(1)).toString())
                        .put("album", album))
                }
            }
            arr
        }

        return out
    }

    /** Send an SMS directly - no composer. */
    fun smsSend(ctx: Context, number: String, text: String): JSONObject {
        // From API 31 the manager is obtained as a system service; older releases use the
        // deprecated default instance.
        val mgr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.getSystemService(SmsManager::class.java)
        else @Suppress("DEPRECATION") SmsManager.getDefault()
        // Splits text longer than one SMS into parts; the receiver reassembles them.
        val parts = mgr.divideMessage(text)
        // No sent or delivery intents are passed, so "sent" only means this call returned without
        // throwing, not that the network accepted the message.
        mgr.sendMultipartTextMessage(number, null, parts, null, null)
        return JSONObject().put("sent", true).put("parts", parts.size)
    }

    /** Create a local contact. */
    fun contactSave(ctx: Context, name: String, phone: String, email: String): JSONObject {
        // The first operation inserts a raw contact with null account type and name; each data row
        // uses withValueBackReference to index 0 to take that new raw contact id.
        val ops = arrayListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build(),
        )
        // Phone and email rows are added only when non-blank, so a name-only contact is allowed.
        if (phone.isNotBlank()) ops += ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build()
        if (email.isNotBlank()) ops += ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email).build()
        // Any provider failure propagates to the caller as an exception.
        ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        return JSONObject().put("saved", name)
    }

    /** Video or music library, with optional substring query. */
    fun media(ctx: Context, video: Boolean, query: String, limit: Int): JSONArray {
        val out = JSONArray()
        // Audio and video use parallel column lists with DATE_ADDED at index 3 in both, which the
        // sort order below relies on.
        val uri = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val cols = if (video)
            arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED)
        else arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM)
        val where = ArrayList<String>()
        val args = ArrayList<String>()
        // Restricts audio to music tracks, leaving out ringtones and other non-music files.
        if (!video) where += "${MediaStore.Audio.Media.IS_MUSIC} != 0"
        if (query.isNotBlank()) {
            where += if (video) "${MediaStore.Video.Media.DISPLAY_NAME} LIKE ?"
                else "(${MediaStore.Audio.Media.TITLE} LIKE ? OR " +
                    "${MediaStore.Audio.Media.ARTIST} LIKE ? OR " +
                    "${MediaStore.Audio.Media.ALBUM} LIKE ?)"
            // Binds one argument per LIKE placeholder: one for video names, three for audio title,
            // artist and album.
            repeat(if (video) 1 else 3) { args += "%$query%" }
        }
        // Empty clause and argument lists become null so the provider applies no filter.
        ctx.contentResolver.query(uri, cols, where.joinToString(" AND ").ifEmpty { null },
            args.toTypedArray().ifEmpty { null }, "${cols[3]} DESC"
        )?.use { c ->
            while (c.moveToNext() && out.length() < limit) {
                // Durations come in milliseconds and are divided down to whole seconds; DATE_ADDED
                // is in epoch seconds, and the first ten characters of its ISO form give the date,
                // for example "2024-05-01".
                val obj = JSONObject()
                    .put("id", c.getLong(0))
                    .put("title", c.getString(1) ?: "")
                    .put("seconds", c.getLong(2) / 1000)
                    .put("added", Instant.ofEpochSecond(c.getLong(3))
                        .toString().take(10))
                // Columns 4 and 5 exist only in the audio projection.
                if (!video) obj.put("artist", c.getString(4) ?: "")
                    .put("album", c.getString(5) ?: "")
                out.put(obj)
            }
        }
        return out
    }

    /**
     * Builds a viewer intent for an id returned by media; the caller must start it.
     */
    fun playIntent(video: Boolean, id: Long): Intent {
        val base = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // Grants read access on the content URI so the receiving player can open the item.
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(ContentUris.withAppendedId(base, id),
                if (video) "video/*" else "audio/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun bluetooth(ctx: Context): JSONObject {
        // Reports "available" false when the device has no Bluetooth adapter.
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return JSONObject().put("available", false)
        val paired = JSONArray()
        // Lists only paired devices; a device with no name falls back to its hardware address and
        // a missing class to 0.
        for (d in adapter.bondedDevices ?: emptySet()) {
            paired.put(JSONObject()
                .put("name", d.name ?: d.address)
                .put("kind", d.bluetoothClass?.majorDeviceClass ?: 0))
        }
        return JSONObject().put("available", true)
            .put("on", adapter.isEnabled).put("paired", paired)
    }

    /** Steps today. Health Connect is used when it has a count; the raw step
     *  sensor is the fallback, with a crude since-first-check-today delta. */
    fun steps(ctx: Context): JSONObject {
        // When HealthData has a count it is returned unchanged under both step keys, and the
        // sensor path is skipped.
        HealthData.stepsToday(ctx)?.let { hc ->
            return JSONObject().put("available", true)
                .put("today", hc).put("todaySinceFirstCheck", hc)
                .put("source", "health_connect")
        }
        // No step-counter sensor means no fallback, so "available" is false.
        val sm = ctx.getSystemService(SensorManager::class.java)
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            ?: return JSONObject().put("available", false)
        // Stays -1 when no event arrives, which marks the reading as unavailable below.
        var value = -1f
        // Turns the listener callback into a blocking read: the first event counts down, and the
        // caller waits for it.
        val latch = java.util.concurrent.CountDownLatch(1)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) { value = e.values[0]; latch.countDown() }
            override fun onAccuracyChanged(s: Sensor, a: Int) {}
        }
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        // Blocks the calling thread for at most four seconds; on timeout value is still -1.
        latch.await(4, java.util.concurrent.TimeUnit.SECONDS)
        sm.unregisterListener(listener)
        // The counter runs from the last boot, so boot time is derived as now minus
        // elapsedRealtime and reported as restartedAt.
        val since = Instant.ofEpochMilli(System.currentTimeMillis() -
            android.os.SystemClock.elapsedRealtime()).toString()
        val prefs = ctx.getSharedPreferences("lumen", Context.MODE_PRIVATE)
        val today = LocalDate.now().toString()
        // Stores a new baseline on the first reading of a day, or when the counter drops below the
        // stored base, which happens after a reboot.
        if (value >= 0 && (prefs.getString("stepsDay", "") != today ||
                prefs.getFloat("stepsBase", 0f) > value)) {
            prefs.edit().putString("stepsDay", today).putFloat("stepsBase", value).apply()
        }
        // todaySinceFirstCheck is counter minus base: a base of 5000 and a reading of 7300 give
        // 2300, while a reading of 200 after a reboot resets the base to 200 and gives 0.
        return JSONObject()
            .put("available", value >= 0)
            .put("sinceRestart", value.toInt())
            .put("restartedAt", since)
            .put("todaySinceFirstCheck",
                if (value >= 0) (value - prefs.getFloat("stepsBase", value)).toInt() else 0)
    }

    /**
     * Collects carrier, roaming, connection, cellular generation and call state; every service may
     * be null and falls back to a default.
     */
    fun phoneInfo(ctx: Context): JSONObject {
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)
        // A null capabilities object, with no active network, is reported as "offline".
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        val o = JSONObject()
            .put("carrier", tm?.networkOperatorName ?: "")
            .put("roaming", tm?.isNetworkRoaming ?: false)
            .put("connection", when {
                caps == null -> "offline"
                // Wi-Fi is checked before cellular, so a network that has both transports reports
                // "wifi".
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    "cellular"
                else -> "other"
            })
        // Cellular generation, separate from the connection type.
        try {
            // Reading the data network type and the call state can throw SecurityException without
            // permission; then "network" and "inCall" are both left out.
            val nt = tm?.dataNetworkType
            o.put("network", when {
                nt == TelephonyManager.NETWORK_TYPE_NR -> "5G"
                nt == TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
                // Both null, when no TelephonyManager exists, and NETWORK_TYPE_UNKNOWN are reported
                // as "unknown".
                nt == null || nt == TelephonyManager.NETWORK_TYPE_UNKNOWN -> "unknown"
                else -> "3G or older"
            })
            val tc = ctx.getSystemService(android.telecom.TelecomManager::class.java)
            o.put("inCall", tc?.isInCall ?: false)
        } catch (e: SecurityException) { /* connection type is enough */ }
        return o
    }

    /** End an ongoing call. */
    fun endCall(ctx: Context): JSONObject {
        // Below API 28 the service is never asked and "ended" is false; it is also false when the
        // service is missing or endCall returns false.
        val ended = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            ctx.getSystemService(android.telecom.TelecomManager::class.java)
                ?.endCall() == true
        return JSONObject().put("ended", ended)
    }
}
