/*
 * Keeps user-defined rules in private SharedPreferences and runs a rule's steps through
 * Skills.runSteps when its trigger fires: a power plug event, a Wi-Fi join or leave, a car signal
 * passed to onCar, or an alarm routed back through onTimeRule. handle replaces the rule list and
 * re-arms one alarm per timed rule, storing the armed ids so the next reschedule can cancel them.
 * A calendar feature arms start/end alarm pairs per meeting plus a daily refresh, and switches the
 * ringer to vibrate in between, saving the prior mode in preferences so it can be restored later.
 * Monitors are registered once per process through ensureMonitors, and event-triggered runs queue
 * on one daemon thread so they never overlap.
 */
package ai.fendetro.lumen

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local rules engine. Triggers come from car / charger / Wi-Fi events or exact
 * alarms (daily time); when one fires, the rule's step sequence executes on the
 * phone.
 *
 * Rule shape (stored as a JSON array under one SharedPref key):
 *   { "id": "morning-routine", "on": true,
 *     "when":  { "time": "08:00", "days": "weekdays" },
 *     "steps": [ {"tool":"launch_app","args":{"name":"..."}}, ... ] }
 *
 * Triggers: time {time,days} / car {on|off} / charging {on|off} /
 * wifi {join|leave,ssid}.
 * `days` ∈ daily / weekdays / weekends. A rule without `when` is dropped; an empty
 * `steps` is skipped at run time (so a rule can be named before adding its steps).
 */
object LocalRules {

    /**
     * Rules, armed alarm ids and meeting-silence state all live in this one private preferences
     * file, so they survive process death and every alarm path reads them back from here.
     */
    private const val PREFS = "local_rules"
    private const val KEY_RULES = "rules"
    private const val KEY_MEETING_ON = "meetingSilence"
    /**
     * Ringer mode saved before silencing; -1 means nothing is saved, the sentinel every read of
     * this key compares against.
     */
    private const val KEY_MEETING_PREV = "meetingPrevRinger"
    /**
     * Epoch millis when the current silence window ends; 0 means no window.
     */
    private const val KEY_MEETING_UNTIL = "meetingSilenceUntil"
    /**
     * JSON array of armed meeting request codes, even for start and odd for end, which
     * cancelMeetingSilence relies on to rebuild each PendingIntent.
     */
    private const val KEY_MEETING_CODES = "meetingAlarmCodes"
    /**
     * JSON array of rule ids that currently have a time alarm armed.
     */
    private const val KEY_ALARM_IDS = "alarmIds"
    private const val CODE_MEETING_REFRESH = 910000

    const val ACTION_TIME_RULE = "ai.fendetro.lumen.LOCAL_RULE_TIME"
    const val ACTION_MEETING_START = "ai.fendetro.lumen.MEETING_SILENCE_START"
    const val ACTION_MEETING_END = "ai.fendetro.lumen.MEETING_SILENCE_END"
    const val ACTION_MEETING_REFRESH = "ai.fendetro.lumen.MEETING_SILENCE_REFRESH"

    /** A single shared worker runs rules sequentially. */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lumen-rules").apply { isDaemon = true }
    }

    /**
     * Always goes through the application context, so callers may pass any Context.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** App start: register the receivers + Wi-Fi callback and arm today's alarms. */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        // Monitors register on the caller's thread, while rescheduling and the calendar scan are
        // queued on the worker behind any rule run already waiting there.
        ensureMonitors(app)
        worker.execute {
            rescheduleTimeRules(app)
            if (meetingSilence(app)) scheduleMeetingSilence(app)
        }
    }

    /** Idempotent: registers the charging receiver + Wi-Fi callback only once. */
    fun ensureMonitors(ctx: Context) {
        val app = ctx.applicationContext
        // Only the first caller wins the flag; later calls return at once even if that
        // registration failed, since the register methods log errors rather than rethrow.
        if (!monitorsStarted.compareAndSet(false, true)) return
        registerCharging(app)
        registerWifi(app)
    }

    private val monitorsStarted = AtomicBoolean(false)

    // ---- CRUD ----------------------------------------------------------------

    fun list(ctx: Context): JSONArray = try {
        // A missing key or unparsable stored JSON both yield an empty array, so callers get a list
        // instead of an exception.
        JSONArray(prefs(ctx).getString(KEY_RULES, "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    fun meetingSilence(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_MEETING_ON, false)

    /** `set` replaces all rules and re-schedules time alarms; `meetingSilence`
     *  toggles the calendar feature. */
    fun handle(ctx: Context, args: JSONObject): JSONObject {
        val app = ctx.applicationContext
        ensureMonitors(app)
        if (args.has("set")) {
            // A `set` value that is not an array is rejected before anything is written.
            val arr = args.optJSONArray("set") ?: return LumenAccess.err("bad_args")
            // The cap applies to the raw input, so 51 entries are refused even if some would later
            // be dropped.
            if (arr.length() > 50) {
                return LumenAccess.err("at most 50 rules")
            }
            val clean = JSONArray()
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                // A blank id becomes rule-N from the input position, so the third entry is rule-3
                // even when earlier ones were dropped; duplicate ids are kept as given.
                val id = r.optString("id").trim().ifEmpty { "rule-${i + 1}" }
                val on = r.optBoolean("on", true)
                // Non-object entries and entries without a `when` object are skipped silently;
                // fields other than these four are discarded.
                val `when` = r.optJSONObject("when") ?: continue
                val steps = r.optJSONArray("steps") ?: JSONArray()
                clean.put(JSONObject().put("id", id).put("on", on).put("when", `when`).put("steps", steps))
            }
            // The list is replaced wholesale, then alarms are rebuilt from it, which also cancels
            // alarms of removed or disabled rules.
            prefs(app).edit().putString(KEY_RULES, clean.toString()).apply()
            rescheduleTimeRules(app)
        }
        // Handled after `set`, so one call can replace rules and toggle the feature together.
        if (args.has("meetingSilence")) {
            val on = args.optBoolean("meetingSilence", false)
            prefs(app).edit().putBoolean(KEY_MEETING_ON, on).apply()
            if (on) scheduleMeetingSilence(app) else cancelMeetingSilence(app, restore = true)
        }
        // The reply re-reads preferences, so it shows the normalized rules as stored rather than
        // the input.
        return JSONObject().put("ok", true).put("data",
            JSONObject().put("rules", list(app)).put("meetingSilence", meetingSilence(app)))
    }

    // ---- Triggers ------------------------------------------------------------

    /** Car connected / disconnected. */
    fun onCar(ctx: Context, on: Boolean) {
        val want = if (on) "on" else "off"
        // Only the `car` key of `when` is tested, case-insensitively, so a rule whose `when` also
        // has a time fires here as well.
        trigger(ctx.applicationContext) { it.optString("car").equals(want, true) }
    }

    fun onCharging(ctx: Context, on: Boolean) {
        val want = if (on) "on" else "off"
        trigger(ctx.applicationContext) { it.optString("charging").equals(want, true) }
    }

    private fun onWifi(ctx: Context, event: String, ssid: String) {
        // Events without a known SSID never reach rules.
        if (ssid.isBlank()) return
        trigger(ctx.applicationContext) {
            // The rule's ssid is trimmed and compared case-insensitively, so "Home " matches a
            // network named home.
            it.optString("wifi").equals(event, true) && it.optString("ssid").trim().equals(ssid, true)
        }
    }

    /** Time alarms: LocalRuleReceiver routes the fired rule id here, then re-arms. */
    fun onTimeRule(ctx: Context, ruleId: String) {
        val app = ctx.applicationContext
        // Only the first enabled rule with this id runs; a disabled or deleted rule just loses its
        // alarm in the reschedule below.
        val rules = list(app)
        var target: JSONObject? = null
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            if (r.optString("id") == ruleId && r.optBoolean("on", true)) { target = r; break }
        }
        rescheduleTimeRules(app) // re-arm the next occurrence before running
        // Runs on the calling thread, unlike event triggers, which queue on the worker.
        target?.let { runRule(app, it) }
    }

    /** Run every enabled rule whose `when` matches. */
    private fun trigger(ctx: Context, matches: (JSONObject) -> Boolean) {
        val rules = list(ctx)
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            if (!r.optBoolean("on", true)) continue
            val w = r.optJSONObject("when") ?: continue
            // Each match is queued separately, so several matching rules run one after another in
            // list order.
            if (matches(w)) worker.execute { runRule(ctx, r) }
        }
    }

    private fun runRule(ctx: Context, rule: JSONObject) {
        val id = rule.optString("id", "rule")
        val steps = rule.optJSONArray("steps") ?: return
        if (steps.length() == 0) return // named-but-empty rule: nothing to execute yet
        Telemetry.info("rules", "running local rule: $id")
        // Steps get an empty JSON object and the label rule:<id>; the callback sets fresh=true on
        // the step it receives and passes it to Apps.launch.
        Skills.runSteps(ctx, steps, JSONObject(), "rule:$id") { step ->
            step.put("fresh", true)
            Apps.launch(ctx, step)
        }
    }

    // ---- Time alarms ---------------------------------------------------------

    /** Cancel everything we armed, then arm one alarm per enabled rule with a `when.time`. */
    private fun rescheduleTimeRules(ctx: Context) {
        // Without an AlarmManager nothing is cancelled or re-armed and the stored id list stays as
        // it was.
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val p = prefs(ctx)
        // Cancel the previously armed alarms by their stored ids.
        val oldIds = try { JSONArray(p.getString(KEY_ALARM_IDS, "[]")) } catch (e: Exception) { JSONArray() }
        for (i in 0 until oldIds.length()) {
            val id = oldIds.optString(i)
            // Cancelling needs only an equal PendingIntent, same receiver, action and request
            // code, which timePendingIntent rebuilds from the id.
            if (id.isNotEmpty()) am.cancel(timePendingIntent(ctx, id))
        }
        val rules = list(ctx)
        val newIds = JSONArray()
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            if (!r.optBoolean("on", true)) continue
            val w = r.optJSONObject("when") ?: continue
            val hhmm = w.optString("time").trim()
            if (hhmm.isEmpty()) continue
            // Missing days defaults to daily; a malformed time skips the rule without arming it.
            val due = nextTimeMillis(hhmm, w.optString("days", "daily")) ?: continue
            val id = r.optString("id")
            if (id.isEmpty()) continue
            scheduleAlarm(am, due, timePendingIntent(ctx, id))
            newIds.put(id)
        }
        // Only ids actually armed are stored, so the next call cancels exactly these.
        p.edit().putString(KEY_ALARM_IDS, newIds.toString()).apply()
    }

    private fun timePendingIntent(ctx: Context, ruleId: String): PendingIntent {
        val intent = Intent(ctx, LocalRuleReceiver::class.java)
            .setAction(ACTION_TIME_RULE).putExtra("id", ruleId)
        // The request code is 900000 plus the low 15 bits of the id's hash; one id always maps to
        // one code, so re-arming replaces its previous alarm.
        return PendingIntent.getBroadcast(
            ctx, 900000 + (ruleId.hashCode() and 0x7FFF), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Next occurrence of hh:mm matching the day selector within a week, or null if malformed. */
    private fun nextTimeMillis(hhmm: String, days: String): Long? {
        // Expects exactly H:M with integer parts: "8:5" parses as 08:05, while "08:00:00" or
        // "24:00" returns null.
        val parts = hhmm.split(':')
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zone)
        val time = LocalTime.of(h, m)
        var candidate = -1L
        // Offsets 0 to 7 span eight dates, so a time already passed today can land on the same
        // weekday next week; Friday 09:00 with weekdays and 08:00 skips today, Saturday and Sunday
        // and returns Monday 08:00.
        for (offset in 0..7) {
            val date = now.toLocalDate().plusDays(offset.toLong())
            val dow = date.dayOfWeek
            // Any selector other than weekdays or weekends counts as daily.
            val ok = when (days.trim().lowercase(Locale.ROOT)) {
                "weekdays" -> dow != DayOfWeek.SATURDAY && dow != DayOfWeek.SUNDAY
                "weekends" -> dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY
                else -> true
            }
            if (!ok) continue
            // For a local time inside a daylight-saving gap, java.time moves it forward by the gap
            // length instead of failing.
            val at = ZonedDateTime.of(date, time, zone)
            // The 2-second margin means an alarm firing at hh:mm, which re-arms before running,
            // gets the next occurrence rather than an immediate repeat.
            if (at.isAfter(now.plusSeconds(2))) { candidate = at.toInstant().toEpochMilli(); break }
        }
        return if (candidate < 0) null else candidate
    }

    @Suppress("MissingPermission") // guarded by canScheduleExactAlarms() below
    private fun scheduleAlarm(am: AlarmManager, atMs: Long, pi: PendingIntent) {
        // Before API 31 exact alarms need no runtime grant; from 31 the grant is checked and a
        // throwing check counts as denied.
        val exact =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try { am.canScheduleExactAlarms() } catch (e: Exception) { false }
            } else true
        if (exact) {
            // A SecurityException here falls through to the inexact call below.
            try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi); return } catch (e: SecurityException) { }
        }
        // Inexact alarms may fire late; failures are swallowed, leaving no alarm and no signal to
        // the caller.
        try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi) } catch (e: Exception) { }
    }

    // ---- Charging ------------------------------------------------------------

    private fun registerCharging(app: Context) {
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            // Any action other than power-connected is reported as off, and the filter admits only
            // the two power actions.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    onCharging(context, intent.action == Intent.ACTION_POWER_CONNECTED)
                }
            }
            // Registered on the application context and never unregistered, so it lasts as long as
            // the process.
            ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        } catch (e: Exception) {
            Telemetry.warn("rules", "charging monitor failed: ${e.message}")
        }
    }

    // ---- Wi-Fi ---------------------------------------------------------------

    @Volatile private var currentSsid: String? = null
    /**
     * Until a baseline exists, the first capabilities event only records the SSID, so being on a
     * network at startup never fires join.
     */
    @Volatile private var wifiReady = false

    private fun registerWifi(app: Context) {
        try {
            val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
            val req = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
            val cb: ConnectivityManager.NetworkCallback =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // API 31+: location info must be requested for the SSID to be visible.
                    object : ConnectivityManager.NetworkCallback(
                        ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO
                    ) {
                        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                            handleWifiCaps(app, caps)
                        }

                        override fun onLost(network: Network) {
                            handleWifiLost(app)
                        }
                    }
                } else {
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                            handleWifiCaps(app, caps)
                        }

                        override fun onLost(network: Network) {
                            handleWifiLost(app)
                        }
                    }
                }
            // The callback fires for every Wi-Fi network and on each capability change, so
            // handleWifiCaps has to drop repeats of the current SSID.
            cm.registerNetworkCallback(req, cb)
            // If no Wi-Fi is up at startup, mark baseline "not on a network".
            if (!activeIsWifi(cm)) synchronized(this) { if (!wifiReady) { wifiReady = true; currentSsid = null } }
        } catch (e: Exception) {
            Telemetry.warn("rules", "wifi monitor failed: ${e.message}")
        }
    }

    /**
     * Errors count as on Wi-Fi, so startup then leaves the baseline to the first capabilities
     * event.
     */
    private fun activeIsWifi(cm: ConnectivityManager): Boolean = try {
        val n = cm.activeNetwork
        val caps = if (n != null) cm.getNetworkCapabilities(n) else null
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    } catch (e: Exception) { true }

    private fun hasLocationPerm(ctx: Context): Boolean = ContextCompat.checkSelfPermission(
        ctx, android.Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    /** SSID from a capabilities event, or null if unknown / no location permission. */
    private fun readSsid(ctx: Context, caps: NetworkCapabilities): String? {
        if (!hasLocationPerm(ctx)) return null // SSID APIs require fine location
        // transportInfo is read only from API 29; below that, or when it is not a WifiInfo,
        // WifiManager supplies the SSID.
        val wifi: WifiInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            caps.transportInfo as? WifiInfo else null
        var ssid: String? = wifi?.ssid
        if (ssid == null) {
            ssid = try { ctx.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid }
                   catch (e: Exception) { null }
        }
        // SSIDs often arrive wrapped in double quotes; stripping them lets rules name the network
        // plainly.
        val raw = ssid?.trim()?.removeSurrounding("\"")?.trim()
        // The platform placeholder for an unknown SSID is treated as no SSID, so no event fires.
        if (raw.isNullOrEmpty() || raw.equals("<unknown ssid>", true)) return null
        return raw
    }

    /** Emit join (association or switch) on a capabilities event; record baseline first. */
    @Synchronized
    internal fun handleWifiCaps(ctx: Context, caps: NetworkCapabilities) {
        // Synchronized on the object, the same monitor registerWifi takes, so the two baseline
        // writes cannot interleave.
        val ssid = readSsid(ctx, caps) ?: return
        if (!wifiReady) { wifiReady = true; currentSsid = ssid; return } // baseline only
        val prev = currentSsid
        if (ssid == prev) return
        // Switching networks fires leave for the old SSID before join for the new one, e.g. leave
        // home, then join office.
        prev?.let { onWifi(ctx, "leave", it) }
        currentSsid = ssid
        onWifi(ctx, "join", ssid)
    }

    /** Emit leave only when there is a previously-known network. */
    @Synchronized
    internal fun handleWifiLost(ctx: Context) {
        val prev = currentSsid
        currentSsid = null
        // Marking ready here means the next association after a loss emits join instead of
        // becoming a silent baseline.
        wifiReady = true
        if (prev != null && hasLocationPerm(ctx)) onWifi(ctx, "leave", prev)
    }

    // ---- Meeting silence (calendar) -----------------------------------------

    /** Read upcoming events and arm per-event silence alarms + a daily refresh. */
    fun scheduleMeetingSilence(ctx: Context) {
        val app = ctx.applicationContext
        if (!meetingSilence(app)) return
        // Old start, end and refresh alarms are cancelled without restoring the ringer, so a
        // rescan neither duplicates alarms nor undoes a running silence.
        cancelMeetingSilence(app, restore = false)
        // A saved prev-ringer whose window has already passed means a prior silence
        // was never restored — undo it before re-arming.
        if (prefs(app).getInt(KEY_MEETING_PREV, -1) != -1 &&
            prefs(app).getLong(KEY_MEETING_UNTIL, 0L) <= System.currentTimeMillis()) {
            exitMeetingSilence(app, force = true)
        }
        val am = app.getSystemService(AlarmManager::class.java) ?: return
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zone)

        // Daily 05:00 refresh keeps the schedule fresh.
        val today5 = ZonedDateTime.of(LocalDate.now(zone), LocalTime.of(5, 0), zone)
        // Today at 05:00 if that is more than a minute away, else tomorrow; at 04:59:30 the
        // refresh goes to tomorrow 05:00.
        val refreshAt = if (today5.isAfter(now.plusMinutes(1))) today5 else today5.plusDays(1)
        // Armed before the permission check, so the refresh exists even when calendar access is
        // denied.
        scheduleAlarm(am, refreshAt.toInstant().toEpochMilli(), meetingRefreshIntent(app))

        // Query events from 4h ago to 26h ahead. Each meeting maps to a consecutive
        // pair of request codes.
        if (ContextCompat.checkSelfPermission(app, android.Manifest.permission.READ_CALENDAR)
            != PackageManager.PERMISSION_GRANTED) return
        val span = 26 * 3_600_000L
        // Instances overlapping the span from four hours ago to 26 hours ahead are returned; an
        // instance's begin may lie before the start of that span.
        val dayStart = System.currentTimeMillis()
        val dayEnd = dayStart + span
        // CalendarContract.Instances expands recurring events into per-occurrence
        // rows (with real begin/end); ContentUris.appendId sets begin/end on the URI
        // itself. The 4h lookback also picks up a meeting already in progress.
        val lookbackMs = 4 * 3_600_000L
        val qb = CalendarContract.Instances.CONTENT_URI.buildUpon()
        ContentUris.appendId(qb, dayStart - lookbackMs)
        ContentUris.appendId(qb, dayEnd)
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.ALL_DAY
        )
        val codes = JSONArray()
        var n = 0
        var nowActive = false // a meeting is running right now
        // True once the query completed without throwing.
        var queried = false
        try {
            app.contentResolver.query(qb.build(), projection, null, null, "begin ASC")
                ?.use { c ->
                    while (c.moveToNext() && n < 20) {
                        val evId = c.getLong(0)
                        val title = c.getString(1) ?: ""
                        val begin = c.getLong(2)
                        val end = c.getLong(3)
                        val loc = c.getString(4) ?: ""
                        val desc = c.getString(5) ?: ""
                        val allDay = c.getInt(6) == 1
                        // All-day, already-ended and zero- or negative-length events are skipped
                        // and use no code pair.
                        if (allDay || end <= dayStart || end <= begin) continue
                        if (!isMeeting(app, evId, title, loc, desc)) continue
                        // n counts accepted meetings up to 20, so codes run 911000 to 911039; the
                        // third meeting, n=2, uses 911004 to start and 911005 to end.
                        val startCode = 911000 + n * 2
                        val endCode = startCode + 1
                        n++
                        if (begin <= dayStart) {
                            // Already in progress → silence immediately. Don't
                            // schedule a backdated start; the end alarm will undo it.
                            enterMeetingSilence(app, end)
                            // Recorded so the leftover-silence cleanup below leaves this silence
                            // alone.
                            nowActive = true
                        } else {
                            scheduleAlarm(am, begin, meetingIntent(app, ACTION_MEETING_START, startCode, end))
                            codes.put(startCode)
                        }
                        // Every accepted meeting gets an end alarm, including in-progress ones
                        // whose start was handled inline.
                        scheduleAlarm(am, end, meetingIntent(app, ACTION_MEETING_END, endCode, end))
                        codes.put(endCode)
                    }
                }
            // Reached only when nothing threw; a null cursor also counts as completed.
            queried = true
        } catch (e: Exception) {
            Telemetry.warn("rules", "meetingSilence query failed: ${e.message}")
        }
        // Saved even after a failed query, so cancelMeetingSilence can still cancel alarms armed
        // before the failure.
        prefs(app).edit().putString(KEY_MEETING_CODES, codes.toString()).apply()
        // No meeting running now: undo a leftover silence, but only after the query completed.
        if (queried && !nowActive && prefs(app).getInt(KEY_MEETING_PREV, -1) != -1) {
            // Clears a silence whose meeting no longer shows up in the query; a failed query skips
            // this so a real meeting is not cut short.
            exitMeetingSilence(app, force = true)
        }
    }

    /** True for an event that looks like a meeting: a video-conference link in
     *  title/location/description, or at least two attendees who haven't declined. */
    private fun isMeeting(ctx: Context, eventId: Long, title: String, loc: String, desc: String): Boolean {
        // Title, location and description are joined with spaces and searched case-insensitively
        // for any host fragment in VIDEO_RE.
        if (VIDEO_RE.containsMatchIn("$title $loc $desc")) return true
        return try {
            ctx.contentResolver.query(
                CalendarContract.Attendees.CONTENT_URI,
                arrayOf(CalendarContract.Attendees.ATTENDEE_STATUS),
                "${CalendarContract.Attendees.EVENT_ID} = ?", arrayOf(eventId.toString()), null
            )?.use { ac ->
                var others = 0
                // Every attendee row not marked declined counts, and the loop returns as soon as
                // two are found; no rows or a null cursor give false.
                while (ac.moveToNext()) { if (ac.getInt(0) != CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) others++; if (others >= 2) return true }
                false
            } ?: false
        } catch (e: Exception) { false }
    }

    /** Switch the ringer to vibrate at a meeting start. Shared by the start alarm
     *  and the already-in-progress path of the calendar scan. */
    fun enterMeetingSilence(ctx: Context, endMs: Long) {
        val app = ctx.applicationContext
        // A start alarm still armed after the feature is turned off does nothing.
        if (!meetingSilence(app)) return
        val am = app.getSystemService(AudioManager::class.java) ?: return
        val p = prefs(app)
        val ed = p.edit()
        // A mode is saved only when none is, so an overlapping second meeting keeps the original
        // pre-meeting mode for restore.
        if (p.getInt(KEY_MEETING_PREV, -1) == -1) ed.putInt(KEY_MEETING_PREV, am.ringerMode)
        // Only ever raise the expiry, so an overlapping shorter meeting never shrinks it.
        if (endMs > p.getLong(KEY_MEETING_UNTIL, 0L)) ed.putLong(KEY_MEETING_UNTIL, endMs)
        ed.apply()
        try {
            // Only a normal ringer is lowered, so silent stays silent; a SecurityException leaves
            // the mode unchanged.
            if (am.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                am.ringerMode = AudioManager.RINGER_MODE_VIBRATE
            }
        } catch (e: SecurityException) { }
    }

    /** Restore the prior ringer at a meeting end. Without `force` this is a no-op
     *  while the saved silence window is still running. */
    fun exitMeetingSilence(ctx: Context, force: Boolean = false) {
        val app = ctx.applicationContext
        val p = prefs(app)
        val until = p.getLong(KEY_MEETING_UNTIL, 0L)
        // The 5-second tolerance lets a slightly early end alarm restore; with meetings
        // 10:00–11:00 and 10:30–10:45, the 10:45 end sees until 11:00 and returns, and the 11:00
        // end restores.
        if (!force && until > 0 && System.currentTimeMillis() + 5000L < until) return
        val prev = p.getInt(KEY_MEETING_PREV, -1)
        // Keys are cleared before the AudioManager lookup, so state resets even when the ringer
        // cannot be restored.
        p.edit().putInt(KEY_MEETING_PREV, -1).putLong(KEY_MEETING_UNTIL, 0L).apply()
        if (prev == -1) return
        val am = app.getSystemService(AudioManager::class.java) ?: return
        try { am.ringerMode = prev } catch (e: SecurityException) { }
    }

    private fun cancelMeetingSilence(ctx: Context, restore: Boolean) {
        val app = ctx.applicationContext
        val am = app.getSystemService(AlarmManager::class.java)
        val p = prefs(app)
        val codes = try { JSONArray(p.getString(KEY_MEETING_CODES, "[]")) } catch (e: Exception) { JSONArray() }
        if (am != null) {
            am.cancel(meetingRefreshIntent(app))
            for (i in 0 until codes.length()) {
                val code = codes.optInt(i, -1)
                if (code < 0) continue
                // Each PendingIntent is rebuilt from the code's parity; extras play no part in
                // PendingIntent matching, so endMs 0 still cancels the armed alarm.
                val action = if (code % 2 == 0) ACTION_MEETING_START else ACTION_MEETING_END
                am.cancel(meetingIntent(app, action, code, 0))
            }
        }
        // The stored codes are cleared even without an AlarmManager.
        p.edit().putString(KEY_MEETING_CODES, "[]").apply()
        if (restore) exitMeetingSilence(app, force = true) // user toggled off → restore ringer now
    }

    private fun meetingRefreshIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, LocalRuleReceiver::class.java).setAction(ACTION_MEETING_REFRESH)
        return PendingIntent.getBroadcast(
            ctx, CODE_MEETING_REFRESH, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun meetingIntent(ctx: Context, action: String, code: Int, endMs: Long): PendingIntent {
        val intent = Intent(ctx, LocalRuleReceiver::class.java)
            .setAction(action).putExtra("endMs", endMs)
        // FLAG_UPDATE_CURRENT replaces the endMs extra when a rescan reuses a code for a different
        // meeting.
        return PendingIntent.getBroadcast(
            ctx, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // Video-conference links are matched in the event's title/location/description.
    private val VIDEO_RE = Regex(
        "(?i)(zoom\\.us|meet\\.google\\.com|teams\\.microsoft\\.com|teams\\.live\\.com|webex\\.com|" +
            "facetime\\.apple\\.com|whereby\\.com|chime\\.aws|gotomeeting\\.com|bluejeans\\.com|" +
            "meet\\.jit\\.si|voovmeeting\\.com|meeting\\.tencent\\.com|feishu\\.cn/vc|larksuite\\.com/vc)"
    )

}
