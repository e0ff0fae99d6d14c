/*
 * Background WorkManager job that runs one Stash.scan pass with argument 40 and always reports
 * success.
 */
package ai.fendetro.lumen

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class StashWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        Stash.scan(applicationContext, 40)
        return Result.success()
    }
}
