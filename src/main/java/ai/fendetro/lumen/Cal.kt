// SKELETON: to be filled (issue 5)
package ai.fendetro.lumen

import android.content.Context
import org.json.JSONObject

object Cal {
    fun events(ctx: Context, args: JSONObject): JSONObject = TODO()
    fun add(ctx: Context, args: JSONObject): JSONObject = TODO()
}
