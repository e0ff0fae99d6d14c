// SKELETON: to be filled (issue 3)
package ai.fendetro.lumen

import android.content.Context
import android.service.notification.StatusBarNotification
import org.json.JSONArray

object Triggers {
    fun posted(ctx: Context, sbn: StatusBarNotification, p: NotifHygiene.Parsed, held: Boolean) { TODO() }
    fun forget() { TODO() }
    fun recentNonHeld(ctx: Context, windowMs: Long, limit: Int): JSONArray = TODO()
    fun search(ctx: Context, words: List<String>, limit: Int): JSONArray = TODO()
    fun notify(ctx: Context, title: String, text: String, open: String) { TODO() }
}
