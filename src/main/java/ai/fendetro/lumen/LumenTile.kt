/*
 * Quick Settings tile whose tap launches talkIntent and collapses the panel.
 */
package ai.fendetro.lumen

import android.app.PendingIntent
import android.os.Build
import android.service.quicksettings.TileService

/** Quick Settings tile that opens Lumen's talk screen. */
class LumenTile : TileService() {
    override fun onClick() {
        super.onClick()
        // API 34+ collapses through a PendingIntent; older versions take the plain intent.
        val trampoline = PendingIntent.getActivity(
            this, 3, talkIntent(this),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startActivityAndCollapse(trampoline)
        else startActivityAndCollapse(talkIntent(this))
    }
}
