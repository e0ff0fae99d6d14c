// SKELETON: to be filled (issue 5)
package ai.fendetro.lumen

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class WakeService : Service() {
    companion object {
        @Volatile var instance: WakeService? = null
        fun enabled(ctx: Context): Boolean = TODO()
        fun screenOff(ctx: Context): Boolean = TODO()
        fun setEnabled(ctx: Context, on: Boolean) { TODO() }
    }
    fun recheck() { TODO() }
    override fun onBind(intent: Intent?): IBinder? = null
}
