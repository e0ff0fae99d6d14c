/*
 * Builds a searchable local text index from the device's screenshots and from typed notes. start
 * registers a MediaStore observer whose change events are debounced into a background scan,
 * schedules two periodic StashWorker jobs and posts an initial scan. scan gathers recent
 * screenshot URIs, skips those StashDb has already marked seen, runs ML Kit OCR on the rest and
 * indexes only text that passes isSensitive. A shared flag makes sure only one scan runs at a
 * time. addNote, search and stats go straight to a single lazily created StashDb shared by all
 * callers.
 */
package ai.fendetro.lumen

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.json.JSONObject
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Memory stash: OCR'd screenshot text and typed notes, indexed in a local
 * database. A ContentObserver on the image store triggers scans, and two
 * periodic WorkManager jobs (while charging / while the device is idle)
 * work through the backlog.
 */
object Stash {
    /**
     * This is the upper bound on stored characters for both OCR text and notes; longer text is
     * truncated, not rejected.
     */
    private const val MAX_TEXT = 4000

    /**
     * Set by start and read by pendingScan, so a posted scan does nothing until start has run.
     */
    @Volatile private var appCtx: Context? = null
    @Volatile private var dbHelper: StashDb? = null
    /**
     * started guards the one-time registration in start; scanning stops scans from overlapping,
     * whichever thread calls scan.
     */
    private val started = AtomicBoolean(false)
    private val scanning = AtomicBoolean(false)
    /**
     * Observer callbacks and the debounce timer run on the main looper, while the OCR work is
     * handed to executor.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread, so posted scans run one after another and never keep the process
     * alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lumen-stash").apply { isDaemon = true }
    }
    /**
     * Posted on main and re-posted on every change; when it fires, it runs scan with a limit of 10
     * on the executor.
     */
    private val pendingScan = Runnable {
        executor.execute { appCtx?.let { scan(it, 10) } }
    }

    /**
     * Recognizer clients are built on first use and then reused for every image.
     */
    private val latin by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    private val chinese by lazy { TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build()) }

    // Sensitive-content filter. Never index anything that looks like
    // credentials, card data, or government IDs. All rule-based.
    private val PASS_RE = Regex("(?i)\\b(password|passcode|passphrase|master\\s*key|recovery\\s*(key|phrase|code)|seed\\s*phrase|secret\\s*key|backup\\s*codes?)\\b|密码|口令|助记词|私钥")
    private val CVV_RE = Regex("(?i)\\b(cvv|cvc|cvv2|cid|security\\s*code|card\\s*verification)\\b")
    /**
     * The first alternative matches dashed numbers in a 3-2-4 digit layout, excluding some
     * all-zero and reserved prefixes. The second matches the words ssn or social security.
     */
    private val SSN_RE = Regex("\\b(?!000|666|9\\d\\d)\\d{3}-(?!00)\\d{2}-(?!0000)\\d{4}\\b|(?i)\\b(ssn|social\\s*security)\\b")
    /**
     * Finds candidate card numbers: runs of 13 to 19 digits with optional spaces or dashes between
     * them. isSensitive then recounts the digits and applies the Luhn check.
     */
    private val CARD_RE = Regex("\\b(?:\\d[ -]*?){13,19}\\b")
    /**
     * Used to decide whether the Chinese recognizer actually found Han, Hiragana or Katakana
     * characters.
     */
    private val CJK_RE = Regex("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]")

    /** Call on app start. Idempotent. */
    fun start(ctx: Context) {
        // Stored before the started check, so every call refreshes the context that pendingScan
        // uses.
        appCtx = ctx.applicationContext
        if (!started.compareAndSet(false, true)) return
        try {
            // The true flag also reports changes to descendant URIs. If registration fails it is
            // only logged, and the workers and initial scan are still set up.
            ctx.applicationContext.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                object : ContentObserver(main) {
                    override fun onChange(selfChange: Boolean, uri: Uri?) {
                        // Debounce: each change cancels the pending run and restarts a 2.5-second
                        // delay, so a burst of inserts yields one scan.
                        main.removeCallbacks(pendingScan)
                        main.postDelayed(pendingScan, 2500)
                    }
                }
            )
        } catch (e: Exception) {
            Telemetry.warn("stash", "observer failed: ${e.message}")
        }
        scheduleWorkers(ctx.applicationContext)
        // An initial catch-up scan a few seconds after start, independent of any media change.
        main.postDelayed(pendingScan, 4000)
    }

    private fun scheduleWorkers(ctx: Context) {
        try {
            val wm = WorkManager.getInstance(ctx)
            // Both jobs are unique periodic work with the KEEP policy, so repeated start calls
            // leave an existing schedule unchanged instead of resetting its period.
            val chargeReq = PeriodicWorkRequestBuilder<StashWorker>(4, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiresCharging(true).build())
                .build()
            wm.enqueueUniquePeriodicWork("lumen-stash-charge", ExistingPeriodicWorkPolicy.KEEP, chargeReq)
            val idleReq = PeriodicWorkRequestBuilder<StashWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiresDeviceIdle(true).build())
                .build()
            wm.enqueueUniquePeriodicWork("lumen-stash-idle", ExistingPeriodicWorkPolicy.KEEP, idleReq)
        } catch (e: Exception) {
            Telemetry.warn("stash", "work schedule failed: ${e.message}")
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one StashDb; later calls return the
     * cached helper.
     */
    @Synchronized
    private fun db(ctx: Context): StashDb {
        dbHelper?.let { return it }
        return StashDb(ctx.applicationContext).also { dbHelper = it }
    }

    private fun hasImagePerm(ctx: Context): Boolean {
        // From API 33 media access uses per-type permissions, so the image-specific one is checked
        // there.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
        return ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
    }

    /** Index up to maxNew un-seen screenshots (newest first). Returns indexed count. */
    fun scan(ctx: Context, maxNew: Int = 30): Int {
        // Without permission, or while another scan is running, this returns 0 at once without
        // waiting.
        if (!hasImagePerm(ctx)) return 0
        if (!scanning.compareAndSet(false, true)) return 0
        var indexed = 0
        try {
            val helper = db(ctx)
            // Fetches three times maxNew rows so that seen ones can be skipped. For example,
            // maxNew 10 reads up to 30 of the newest screenshots but OCRs at most 10 unseen ones.
            val shots = queryScreenshots(ctx, limit = maxNew * 3) // oversample, skip seen
            var processed = 0
            for ((uriStr, ts) in shots) {
                if (processed >= maxNew) break
                if (helper.isSeen(uriStr)) continue
                // processed counts OCR attempts, including images that fail to load or are
                // filtered out later, so the cap limits work rather than stored hits.
                processed++
                val uri = Uri.parse(uriStr)
                // A null result leaves the image unmarked, so a later scan tries it again.
                val text = recognize(ctx, uri) ?: continue
                // Mark every recognized image seen so it isn't OCR'd again;
                // only put() text hits in the index.
                helper.markSeen(uriStr, ts)
                // Sensitive filter BEFORE indexing: never store card/SSN/
                // credential content. markSeen above means we skip it too.
                if (text.isBlank() || isSensitive(text)) continue
                // Only here does text enter the index, truncated to MAX_TEXT.
                helper.put(uriStr, ts, text.take(MAX_TEXT))
                indexed++
            }
        } catch (e: Exception) {
            // An exception stops the loop, but items indexed before it still count in the return
            // value.
            Telemetry.warn("stash", "scan error: ${e.message}")
        } finally {
            // Cleared on every exit, so one failed scan cannot block later ones.
            scanning.set(false)
        }
        return indexed
    }

    private fun queryScreenshots(ctx: Context, limit: Int): List<Pair<String, Long>> {
        val out = ArrayList<Pair<String, Long>>()
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // From API 29 the folder is matched on RELATIVE_PATH instead of the DATA file path.
        val pathCol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.RELATIVE_PATH
        else MediaStore.Images.Media.DATA
        val cols = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED
        )
        // Filter to screenshot folders: path contains "Screenshots".
        val sel = "$pathCol LIKE ?"
        // A substring match, so any image whose path contains Screenshots anywhere qualifies.
        val args = arrayOf("%Screenshots%")
        val sort = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        try {
            ctx.contentResolver.query(collection, cols, sel, args, sort)?.use { c ->
                var n = 0
                while (c.moveToNext() && n < limit) {
                    val id = c.getLong(0)
                    val taken = c.getLong(1)
                    val added = c.getLong(2)
                    // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, so the fallback is
                    // scaled; for example, added 5 becomes 5000.
                    val ts = if (taken > 0) taken else added * 1000
                    // This content URI string is the key used both for seen tracking and for index
                    // entries.
                    val uri = ContentUris.withAppendedId(collection, id).toString()
                    out.add(uri to ts)
                    n++
                }
            }
        } catch (_: SecurityException) {}
        return out
    }

    private fun recognize(ctx: Context, uri: Uri): String? {
        // Any failure to load the image returns null, which scan treats as "retry later".
        val img = try { InputImage.fromFilePath(ctx, uri) } catch (_: Throwable) { return null }
        // Try the Chinese recognizer first so CJK text isn't mangled by the
        // Latin one; fall back to Latin when it finds no CJK text.
        val zh = try {
            (Tasks.await(chinese.process(img), 15, TimeUnit.SECONDS)?.text ?: "").trim()
        } catch (_: Exception) { null }
        // The Chinese result is used directly only when it contains CJK characters. Otherwise the
        // Latin recognizer gets a second pass.
        if (!zh.isNullOrEmpty() && CJK_RE.containsMatchIn(zh)) return compact(zh)
        val lat = try {
            (Tasks.await(latin.process(img), 15, TimeUnit.SECONDS)?.text ?: "").trim()
        } catch (_: Exception) { null } ?: return if (zh.isNullOrEmpty()) null else compact(zh)
        // Null here only when the Chinese pass failed and the Latin pass found nothing. Otherwise
        // non-empty Latin text wins, else the non-CJK Chinese text. An empty string can result,
        // which scan marks seen but does not index.
        if (zh == null && lat.isEmpty()) return null
        return compact(if (lat.isNotEmpty()) lat else zh ?: "")
    }

    private fun compact(raw: String): String {
        // Collapses runs of spaces and tabs to one space and three or more newlines to a single
        // blank line; for example, "a  \t b\n\n\n\nc" becomes "a b\n\nc".
        val collapsed = raw.replace(Regex("[ \\t]+"), " ").replace(Regex("\\n{3,}"), "\n\n")
        return collapsed.trim()
    }

    /**
     * True if `text` (OCR / captured surface) looks like credentials or card /
     * government-ID data and must NOT be indexed.
     */
    fun isSensitive(text: String): Boolean {
        // Returns on the first rule that matches; the card check runs only when none of the word
        // patterns hit.
        if (PASS_RE.containsMatchIn(text)) return true
        if (CVV_RE.containsMatchIn(text)) return true
        if (SSN_RE.containsMatchIn(text)) return true
        // Card PAN: 13–19 digits possibly space/dash separated, Luhn-valid.
        for (m in CARD_RE.findAll(text)) {
            // Separators are stripped before counting, so "1234 5678 9012 3456" yields 16 digits
            // for the Luhn check.
            val digits = m.value.filter { it.isDigit() }
            if (digits.length !in 13..19) continue
            if (luhnValid(digits)) return true
        }
        return false
    }

    /**
     * Walks from the rightmost digit, doubling every second digit and subtracting 9 from doubled
     * values above 9. The number is valid when the total is a multiple of 10; for example, for 18
     * the 8 plus the doubled 1 gives 10, so it is valid.
     */
    private fun luhnValid(digits: String): Boolean {
        var sum = 0
        var dbl = false
        for (i in digits.length - 1 downTo 0) {
            var d = digits[i] - '0'
            if (dbl) { d *= 2; if (d > 9) d -= 9 }
            sum += d
            dbl = !dbl
        }
        return sum % 10 == 0
    }

    /** Stores a typed user note in the index. */
    fun addNote(ctx: Context, text: String): JSONObject {
        // Whitespace-only input is rejected, while longer notes are cut to MAX_TEXT rather than
        // refused.
        val clean = text.trim().take(MAX_TEXT)
        if (clean.isEmpty()) return LumenAccess.err("bad_args")
        val now = System.currentTimeMillis()
        // A note uses the constant key "note:" in place of an image URI, with the save time as its
        // timestamp.
        db(ctx).put("note:", now, clean)
        return JSONObject().put("ok", true).put("data",
            JSONObject().put("saved", true).put("at", Instant.ofEpochMilli(now).toString()))
    }

    /** Searches the index, returning at most `limit` (clamped to 1..50) hits. */
    fun search(ctx: Context, query: String, limit: Int): JSONObject {
        val q = query.trim()
        // Out-of-range limits are clamped, so 0 becomes 1 and 200 becomes 50. The query is passed
        // on trimmed, even when it is empty.
        val cap = limit.coerceIn(1, 50)
        val arr = db(ctx).search(q, cap)
        return JSONObject().put("ok", true).put("data", arr)
    }

    /**
     * Returns the JSON that StashDb.stats builds, without the ok/data wrapper the other methods
     * add.
     */
    fun stats(ctx: Context): JSONObject = db(ctx).stats()
}
