/*
 * Widget provider that points every placed orb at the talk screen each time the widgets update.
 */
package ai.fendetro.lumen

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

/** Home-screen orb widget; tapping it opens Lumen's talk screen. */
class LumenWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Request code 4 keeps this PendingIntent apart from the tile's code 3.
        // FLAG_UPDATE_CURRENT refreshes its extras on every update.
        val pi = PendingIntent.getActivity(
            ctx, 4, talkIntent(ctx),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val views = RemoteViews(ctx.packageName, R.layout.widget_orb).apply {
            setOnClickPendingIntent(R.id.orb, pi)
        }
        // One RemoteViews is shared by all the widget ids, so every orb gets the same click
        // target.
        for (id in ids) mgr.updateAppWidget(id, views)
    }
}
