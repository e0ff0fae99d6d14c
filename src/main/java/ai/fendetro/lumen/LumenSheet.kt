// SKELETON: to be filled (issue 4)
package ai.fendetro.lumen

import org.json.JSONObject

class LumenSheet(private val access: LumenAccess) {
    fun ask(kind: String, args: JSONObject): JSONObject? = TODO()
    fun showCard(header: String, lines: List<String>, openWhat: String): Boolean = TODO()
    fun hideCard() { TODO() }
}
