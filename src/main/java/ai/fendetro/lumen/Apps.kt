/*
 * Turns an open request, a JSON object with optional pkg, name, link or url, screen and fresh
 * keys, into Android intents, and tries them in order until one starts. launch takes the target
 * package from pkg or, failing that, from bestMatch over the installed-app list built by
 * launchable. It then tries the SCREENS entry, then the link, and finally the app's launcher
 * intent. Every start goes through startExternal on the main thread.
 */
package ai.fendetro.lumen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Opens installed apps: by package, by a fuzzy-matched app name, through a link (optionally
 * bound to the app's package) or through a known screen, falling back to the app's launcher
 * entry point. Best effort throughout: a step that doesn't resolve just leaves it unopened.
 */
object Apps {
    /** Screens a link can't reach: resolved by package + activity class instead of a URI,
     *  started with the listed boolean extras. */
    val SCREENS = mapOf(
        // WeChat scan screen: LauncherUI started with the scanner shortcut extra.
        "wechat.scan" to Triple(
            "com.tencent.mm", "com.tencent.mm.ui.LauncherUI",
            mapOf("LauncherUI.From.Scaner.Shortcut" to true)
        ),
    )

    /** Apps with a launcher entry: label→pkg pairs, de-duped by pkg (blank labels fall back to
     * the package name), sorted by label. */
    fun launchable(ctx: Context): List<Pair<String, String>> {
        val pm = ctx.packageManager
        // Querying MAIN plus LAUNCHER returns one entry per launcher activity, so a package with
        // two icons appears twice until distinctBy keeps the first pair seen.
        return pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        ).mapNotNull { resolveInfo ->
            val pkg = resolveInfo.activityInfo?.packageName ?: return@mapNotNull null
            // When loadLabel gives null or a blank label, the package name itself becomes the
            // label.
            val label = resolveInfo.loadLabel(pm)?.toString()?.takeIf { it.isNotBlank() } ?: pkg
            label to pkg
        }.distinctBy { it.second }.sortedWith(LumenBridgeLaunchableComparator())
    }

    /** Fuzzy-match the list (case-insensitive) — exact ≫ equal ignoring spaces ≫ label starts with
     *  the name ≫ name starts with the label ≫ contains; null if nothing plausible. */
    fun bestMatch(rows: List<Pair<String, String>>, name: String): String? {
        // An empty or all-space name returns null before scoring; otherwise every label would
        // contain or start with the empty string and score at least 60.
        val n = name.trim().lowercase(); if (n.isEmpty()) return null
        return rows.mapNotNull { (label, pkg) ->
            val l = label.lowercase()
            val score = when {
                l == n -> 100
                // Example: name "my files" against label "MyFiles" fails the exact test, but both
                // become "myfiles" with spaces removed, so it scores 90.
                l.replace(" ", "") == n.replace(" ", "") -> 90
                l.startsWith(n) -> 80
                // The length floor keeps short labels from matching too widely. Name "notes app"
                // with label "notes" scores 70, but with label "no" it falls through to contains,
                // fails and scores 0.
                n.startsWith(l) && l.length >= 3 -> 70
                l.contains(n) -> 60
                else -> 0
            }
            // Rows below 60 are dropped, and among equal top scores maxByOrNull keeps the first
            // row.
            if (score >= 60) pkg to score else null
        }.maxByOrNull { it.second }?.first
    }

    /** Open the app, best-effort: a known screen first, then the link (bound to the app's package
     *  when one is known or matched by name, then unbound for https links), then the app's launcher
     *  entry point. Returns whether any start succeeded. */
    fun launch(ctx: Context, o: JSONObject): Boolean {
        // Starts run on the main thread; callers on other threads wait up to 5s for the attempt.
        val latch = CountDownLatch(1)
        var opened = false
        // The catch sits before countDown, so a thrown exception still releases a caller waiting
        // on the latch and leaves opened as last set.
        val go: () -> Unit = {
            try {
                // optString gives an empty string for missing keys, so absent fields read as ""
                // and skip the steps that need them.
                val pkg = o.optString("pkg").trim(); val name = o.optString("name").trim()
                // url is used only when link is missing or empty, and the result is trimmed either
                // way.
                var link = (o.optString("link").ifEmpty { o.optString("url") }).trim()
                // A missing or unknown screen key gives null, so control goes straight to the link
                // and launcher steps.
                val screen = SCREENS[o.optString("screen")]
                if (screen != null) {
                    opened = startExternal(ctx, Intent(Intent.ACTION_VIEW)
                        .setClassName(screen.first, screen.second)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP).apply {
                            for ((k, v) in screen.third) putExtra(k, v)
                        })
                }
                // An explicit pkg wins over name, and a name that matches nothing yields "", which
                // skips the package binding and the launcher step.
                val target = pkg.ifEmpty { if (name.isNotEmpty()) bestMatch(launchable(ctx), name).orEmpty() else "" }
                if (!opened && link.isNotEmpty()) {
                    val uri = Uri.parse(link)
                    // The scheme test is case-insensitive, and a link with no scheme has a null
                    // scheme, which is not in the list, so it is still tried.
                    val dangerousScheme = uri.scheme?.lowercase() in listOf("javascript", "file", "content", "intent", "data")
                    if (!dangerousScheme) {
                        val dl = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (target.isNotEmpty()) dl.setPackage(target)
                        opened = startExternal(ctx, dl)
                    }
                    // Only an exact lowercase https scheme gets the unbound retry, and only when
                    // the first attempt was bound to a target; without a target that attempt was
                    // already unbound.
                    if (!opened && target.isNotEmpty() && uri.scheme == "https") {  // retry without the package restriction
                        opened = startExternal(ctx, Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                if (!opened && target.isNotEmpty()) {
                    // getLaunchIntentForPackage gives null for a package with no launcher entry,
                    // which leaves opened false.
                    opened = ctx.packageManager.getLaunchIntentForPackage(target)?.let {
                        // With fresh true, CLEAR_TASK is added to NEW_TASK; otherwise the extra
                        // flag term is 0.
                        startExternal(ctx, it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            or if (o.optBoolean("fresh", false)) Intent.FLAG_ACTIVITY_CLEAR_TASK else 0))
                    } ?: false
                }
            } catch (_: Exception) {}
            latch.countDown()
        }
        // On the main thread go runs inline and the latch is never awaited; otherwise go is posted
        // to the main looper and this thread blocks up to 5 seconds.
        if (Looper.myLooper() == Looper.getMainLooper()) go()
        else { Handler(Looper.getMainLooper()).post { go() }; latch.await(5, TimeUnit.SECONDS) }
        return opened
    }
}

/*
 * Reads the newest location fix the device already holds, without asking for a new one. It returns
 * that fix as an ok/data JSON object, or an error object from LumenAccess.err.
 */
// ── location: the most recent last-known fix across enabled providers ────────────────
fun lastFix(ctx: Context): JSONObject {
    // Either fine or coarse permission is enough; the error is returned only when both are denied.
    if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED &&
        ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) return LumenAccess.err("location permission is off")
    val lm = ctx.getSystemService(LocationManager::class.java) ?: return LumenAccess.err("unavailable")
    // getProviders(true) lists enabled providers only. A provider that throws or has no fix is
    // dropped, and the fix with the largest time wins.
    val loc = lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time } ?: return LumenAccess.err("no recent location")
    return JSONObject().put("ok", true).put(
        "data",
        JSONObject().put("lat", loc.latitude).put("lon", loc.longitude)
            .put("accuracy", loc.accuracy.toInt())
            .put("at", Instant.ofEpochMilli(loc.time).toString())
    )
}

/** Starts [intent] as an activity; false when nothing handles it or the start is refused. */
fun startExternal(ctx: Context, intent: Intent): Boolean = try {
    ctx.startActivity(intent); true
} catch (_: Exception) { false }
