/*
 * Reports whether this app's notification listener appears in the secure setting of enabled
 * listeners.
 */
package ai.fendetro.lumen

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

object NotificationAccess {
    fun enabled(context: Context): Boolean {
        val raw = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: return false
        val me = ComponentName(context, LumenNotificationListener::class.java)
        // The setting holds colon-separated flattened component names, and both package and class
        // must match exactly.
        return raw.split(':').any { item ->
            val name = ComponentName.unflattenFromString(item.trim())
            name != null && name.packageName == me.packageName && name.className == me.className
        }
    }
}
