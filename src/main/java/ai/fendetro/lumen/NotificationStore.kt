// SKELETON: to be filled (issue 3)
package ai.fendetro.lumen

import android.content.Context
import android.service.notification.StatusBarNotification
import org.json.JSONArray

object NotificationStore {
    fun replace(ctx: Context, active: Array<StatusBarNotification>?) { TODO() }
    fun add(ctx: Context, sbn: StatusBarNotification, p: NotifHygiene.Parsed) { TODO() }
    fun recent(n: Int): JSONArray = TODO()
}
