/*
 * A WorkManager task that starts the call signal service; it reports success even when starting
 * throws, so the work is not retried.
 */
package online.evrania.tetekelly

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

// Restarts the call signal service; failures are ignored.
class ReviveWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        try { CallSignalService.start(applicationContext) } catch (e: Exception) { }
        return Result.success()
    }
}
