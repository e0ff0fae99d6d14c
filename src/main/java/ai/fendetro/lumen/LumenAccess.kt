// SKELETON: to be filled (issue 4)
package ai.fendetro.lumen

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONArray
import org.json.JSONObject

class LumenAccess : AccessibilityService() {
    companion object {
        @Volatile @JvmField var instance: LumenAccess? = null
        fun getInstance(): LumenAccess? = instance
        fun err(msg: String): JSONObject = JSONObject().put("ok", false).put("error", msg)
    }
    var last: List<AccessibilityNodeInfo> = emptyList()
    val sheet: LumenSheet by lazy { LumenSheet(this) }
    fun roots(): List<AccessibilityNodeInfo> = TODO()
    fun scrollers(): List<AccessibilityNodeInfo> = TODO()
    fun read(): JSONObject = TODO()
    fun tap(args: JSONObject): JSONObject = TODO()
    fun type(args: JSONObject): JSONObject = TODO()
    fun scroll(args: JSONObject): JSONObject = TODO()
    fun press(key: String): JSONObject = TODO()
    fun screenshot(): JSONObject = TODO()
    fun approve(approves: JSONArray?) { TODO() }
    fun toggle(name: String, on: Boolean?, done: (JSONObject) -> Unit) { TODO() }
    fun teachStart(name: String): JSONObject? = TODO()
    fun teachStop(): JSONObject? = TODO()
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}
}

fun scrollersDepth(node: AccessibilityNodeInfo): Int = TODO()
