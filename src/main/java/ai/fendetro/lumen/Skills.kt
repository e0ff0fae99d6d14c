/*
 * Named skills: step lists kept in the private "skills" preferences, one JSON array per name.
 * save() stores one (teach mode hands it the recorded steps), list() names them and run() replays
 * one through runSteps. runSteps is also the runner of local rules and of screenDo batches: each
 * step is {"tool": …, "args": {…}}, "{key}" in its string args is filled from the params,
 * launch_app goes to the caller's launch callback and every other tool to ServiceActions.run. The
 * batch stops at the first step whose reply says "ok": false and answers with one report.
 */
package ai.fendetro.lumen

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Skills {
    private const val PREFS = "skills"

    /** "{key}" placeholders; a key the params lack is left as written. */
    private val SLOT = Regex("\\{(\\w+)\\}")

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Names of the saved skills, sorted. */
    fun list(ctx: Context): JSONArray = JSONArray(prefs(ctx).all.keys.sorted())

    /** Store [steps] under [name] (trimmed), replacing a skill of the same name. */
    fun save(ctx: Context, name: String, steps: JSONArray): JSONObject {
        val n = name.trim()
        if (n.isEmpty()) return LumenAccess.err("a skill needs a name")
        prefs(ctx).edit().putString(n, steps.toString()).apply()
        return JSONObject().put("ok", true).put("data", JSONObject().put("name", n).put("steps", steps.length()))
    }

    /** Run the skill saved as [name]; err when there is none. */
    fun run(ctx: Context, name: String, params: JSONObject, launch: (JSONObject) -> Boolean): JSONObject {
        val n = name.trim()
        val raw = prefs(ctx).getString(n, null) ?: return LumenAccess.err("no skill named \"$n\"")
        val steps = try { JSONArray(raw) } catch (_: Exception) { return LumenAccess.err("skill \"$n\" is unreadable") }
        return runSteps(ctx, steps, params, "skill:$n", launch)
    }

    /**
     * Run [steps] in order and answer with one report: `{"ok": true, "data": {"label", "steps"}}`
     * when all passed, or the failing step's error with "label" and the "steps" run so far. Each
     * entry of "steps" is {"tool", "result"}. The stored steps are not changed: every step gets a
     * filled copy of its args.
     */
    fun runSteps(ctx: Context, steps: JSONArray, params: JSONObject, label: String, launch: (JSONObject) -> Boolean): JSONObject {
        val results = JSONArray()
        for (i in 0 until steps.length()) {
            val step = steps.optJSONObject(i)
            val tool = step?.optString("tool")?.trim().orEmpty()
            val args = fill(step?.optJSONObject("args") ?: JSONObject(), params)
            val reply = when {
                tool.isEmpty() -> LumenAccess.err("step has no tool")
                tool == "launch_app" ->
                    if (launch(args)) JSONObject().put("ok", true).put("data", JSONObject().put("opened", true))
                    else LumenAccess.err("could not open it")
                else -> ServiceActions.run(ctx, tool, args)
            }
            results.put(JSONObject().put("tool", tool).put("result", reply))
            // Only an explicit false stops the batch; a reply without "ok" counts as done.
            if (!reply.optBoolean("ok", true)) {
                return LumenAccess.err("step ${i + 1} ($tool) failed: ${reply.optString("error")}")
                    .put("label", label).put("steps", results)
            }
        }
        return JSONObject().put("ok", true).put("data", JSONObject().put("label", label).put("steps", results))
    }

    /** A copy of [args] whose string values have their "{key}" slots filled from [params]. */
    private fun fill(args: JSONObject, params: JSONObject): JSONObject {
        val out = JSONObject()
        for (k in args.keys()) {
            val v = args.opt(k)
            out.put(k, if (v is String) SLOT.replace(v) { m ->
                if (params.has(m.groupValues[1])) params.opt(m.groupValues[1]).toString() else m.value
            } else v)
        }
        return out
    }
}
