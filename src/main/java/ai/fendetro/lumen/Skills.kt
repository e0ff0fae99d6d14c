// SKELETON: to be filled (issue 5)
package ai.fendetro.lumen

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Skills {
    fun list(ctx: Context): JSONArray = TODO()
    fun save(ctx: Context, name: String, steps: JSONArray): JSONObject = TODO()
    fun run(ctx: Context, name: String, params: JSONObject, launch: (JSONObject) -> Boolean): JSONObject = TODO()
    fun runSteps(ctx: Context, steps: JSONArray, params: JSONObject, label: String, launch: (JSONObject) -> Boolean): JSONObject = TODO()
}
