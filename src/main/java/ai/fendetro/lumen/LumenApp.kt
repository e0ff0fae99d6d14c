/*
 * Process start-up: Telemetry is initialized first, then Stash and LocalRules are started with the
 * application context.
 */
package ai.fendetro.lumen

import android.app.Application

class LumenApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Telemetry.init(this)
        Stash.start(this)
        LocalRules.start(this)
    }
}
