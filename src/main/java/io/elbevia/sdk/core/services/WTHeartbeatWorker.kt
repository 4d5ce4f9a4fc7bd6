/*
 * Runs one WorkManager job that sends a heartbeat through the shared HeartbeatManager and turns
 * the outcome into a WorkManager result. A false result and a thrown exception are handled the
 * same way: the job asks for a retry until three attempts have run, then reports failure.
 */
package io.elbevia.sdk.core.services

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.elbevia.sdk.core.internal.HeartbeatManager
import io.elbevia.sdk.core.internal.WTLogger

class WTHeartbeatWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    override suspend fun doWork(): Result {
        return try {
            // Get HeartbeatManager instance
            val heartbeatManager = HeartbeatManager.getInstance(applicationContext)
            
            // Send heartbeat
            val success = heartbeatManager.sendHeartbeat("scheduler")


            WTLogger.getInstance().debug("WorkManager heartbeat completed successfully with result= $success", tag = "ElbeVia-Heartbeat")
            
            if (success) {
                Result.success()
            } else {
                // runAttemptCount starts at 0, so runs 0, 1 and 2 retry, and the fourth run (count
                // 3) fails.
                if (runAttemptCount < 3) {
                    Result.retry()
                } else {
                    Result.failure()
                }
            }
        } catch (e: Exception) {
            WTLogger.getInstance().error("WorkManager heartbeat failed, e= ${e.message}", tag = "ElbeVia-Heartbeat", error = e)
            if (runAttemptCount < 3) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }
}
