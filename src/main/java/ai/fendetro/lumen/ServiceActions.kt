/*
 * Dispatches one named direct method to the helper that handles it and always returns a
 * JSONObject, either a success wrapper or an `err` result. Device and data methods need only the
 * Context. Screen methods use the `LumenAccess` instance and fail while it is null. Any Exception
 * thrown by a handler becomes a single "failed: …" error, so callers never see a throw.
 */
package ai.fendetro.lumen

import ai.fendetro.lumen.LumenAccess.Companion.err
import android.content.Context
import android.os.BatteryManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Direct `action.invoke` methods that run without the Lumen UI. Methods that
 * act on the screen need the accessibility service and are refused while it's off.
 */
object ServiceActions {

    /**
     * Success shape shared by the branches below: `ok` is true and the payload sits under "data".
     */
    private fun ok(d: Any): JSONObject = JSONObject().put("ok", true).put("data", d)

    /** Handle one direct method. */
    fun run(ctx: Context, method: String, args: JSONObject): JSONObject {
        // The instance is read once, so every branch of this call sees the same service state;
        // null means screen control is off.
        val a = LumenAccess.instance
        // Each branch yields the JSONObject for the call. Unknown methods get "screen control is
        // off" while the service is off, and "open Lumen for this one" while it is on.
        return try { when (method) {
            "location" -> lastFix(ctx)
            "parked"   -> Driving.parked(ctx)
            "battery"  -> { val b = ctx.getSystemService(BatteryManager::class.java)
                // A negative capacity reading, as from an unsupported property, is clamped to 0;
                // for example, -5 reports level 0.
                if (b != null) ok(JSONObject().put("level", b.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).coerceAtLeast(0)).put("charging", b.isCharging))
                else err("unavailable") }
            "settings" -> ok(Knobs.read(ctx))
            "stashStats" -> ok(Stash.stats(ctx))
            "skillList"  -> ok(Skills.list(ctx))
            "stashNote"   -> Stash.addNote(ctx, args.optString("text"))
            "stashSearch" -> Stash.search(ctx, args.optString("query"), args.optInt("limit", 10).coerceIn(1, 50))
            "notifDigest" -> NotifTriage.digest(ctx)
            "notifReplyTargets" -> ReplyCache.targets(ctx)
            "calendarEvents" -> Cal.events(ctx, args)
            "localRules" -> LocalRules.handle(ctx, args)
            "lifeSearch" -> ok(Powers.lifeSearch(ctx, args.optString("query"), args.optString("from"), args.optString("to"), args.optInt("limit", 8).coerceIn(1, 25)))
            "vaultList" -> Vault.list(ctx)
            "vaultWrite" -> Vault.write(ctx, args)
            "calendarAdd" -> Cal.add(ctx, args)
            "setting" -> Knobs.set(ctx, args.optString("name"), args.optString("value"))
            // Launch a package or URL.
            "openApp", "openUrl" -> if (Apps.launch(ctx, args)) ok(JSONObject().put("opened", true)) else err("could not open it")
            "notify" -> { Triggers.notify(ctx, args.optString("title"), args.optString("text"), args.optString("open")); ok(JSONObject().put("shown", true)) }
            "refreshTriggers" -> { Triggers.forget(); ok(JSONObject().put("refreshed", true)) }
            "health" -> { val what = args.optString("what").trim(); if (what.isEmpty()) ok(HealthData.overview(ctx)) else HealthData.query(ctx, what) }
            "live" -> LiveUpdates.post(ctx, args)
            "assistContext" -> AssistContext.read()
            // Screen-control reads/actions: gated on the native accessibility service.
            "screenshot" -> if (a != null) a.screenshot() else err("screen control is off")
            "screenRead" -> if (a != null) ok(a.read()) else err("screen control is off")
            "screenTap"  -> if (a != null) a.tap(args) else err("screen control is off")
            "screenType" -> if (a != null) a.type(args) else err("screen control is off")
            "screenScroll" -> if (a != null) a.scroll(args) else err("screen control is off")
            "press"      -> if (a != null) a.press(args.optString("key")) else err("screen control is off")
            "formReview" -> if (a != null) {   // consequence gate: show the proposal, await the tap
                // A null reply means the review overlay could not be shown. Otherwise its `ok`
                // flag records whether the person confirmed.
                val rv = a.sheet.ask("review", args)
                if (rv != null) {
                    // `approve` runs only after confirmation, with the request's "approves" array.
                    // Missing "fields" are reported as an empty array.
                    if (rv.optBoolean("ok")) { a.approve(args.optJSONArray("approves")); ok(JSONObject().put("fields", rv.optJSONArray("fields") ?: JSONArray()).put("confirmed", true)) }
                    else err("the person said not now")
                } else err("overlay unavailable")
            } else err("screen control is off")
            "triage" -> NotifTriage.handle(ctx, args)
            "toggle" -> if (a != null) { // toggle a setting by name on the main thread, waiting up to 8s
                // `res` starts as the timeout error, so if the callback never fires, the caller
                // gets "timeout".
                val done = java.util.concurrent.CountDownLatch(1); var res: JSONObject = err("timeout")
                // The toggle is posted to the main looper while this thread blocks on the latch.
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // A missing "on" key passes null, and a present one passes its boolean. The
                    // callback stores its result before releasing the latch.
                    a.toggle(args.optString("name"), if (args.has("on")) args.optBoolean("on") else null) { res = it; done.countDown() }
                }
                // This returns after the countdown or after 8 seconds, whichever comes first, and
                // `res` is returned either way.
                done.await(8, java.util.concurrent.TimeUnit.SECONDS); res
            } else err("screen control is off")
            "screenDo" -> if (a != null) { val steps = args.optJSONArray("steps") ?: JSONArray()   // batch: all steps, one report
                // With no "params", an empty object is passed to the steps.
                val params = args.optJSONObject("params") ?: JSONObject()
                // fresh=true asks Apps.launch for a fresh launch of the app.
                Skills.runSteps(ctx, steps, params, "batch") { Apps.launch(ctx, it.put("fresh", true)) } } else err("screen control is off")
            "skillRun" -> if (a != null) {   // named skill; launches apps fresh
                // The launcher lambda sets "fresh" to true on the JSONObject it is handed before
                // passing it to `Apps.launch`.
                Skills.run(ctx, args.optString("name"), args.optJSONObject("params") ?: JSONObject()) { Apps.launch(ctx, it.put("fresh", true)) } } else err("screen control is off")
            // Teach: record the screens the person walks through and names.
            "teachStart" -> if (a != null) { a.teachStart(args.optString("name")) ?: err("screen control is off") } else err("screen control is off")
            "teachStop" -> if (a != null) { a.teachStop() ?: err("screen control is off") } else err("screen control is off")
            else -> if (a == null) err("screen control is off") else err("open Lumen for this one")
        }} catch (e: Exception) { err("failed: ${e.message}") }
    }
}
