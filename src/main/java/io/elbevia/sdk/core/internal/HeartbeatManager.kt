/*
 * Sends heartbeat requests on demand and manages their periodic scheduling through WorkManager,
 * with cleanup of older JobScheduler and AlarmManager entries. sendHeartbeat checks stored SDK
 * state, builds the payload with heartbeatParams, records the send time and hands the payload to
 * the auth service. getStatusReport reads that time back along with WorkManager entries tagged
 * WTHeartbeatWorker, the same name scheduling and shutdown use.
 */
package io.elbevia.sdk.core.internal

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import io.elbevia.sdk.core.services.WTHeartbeatWorker

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Handles heartbeat requests and their scheduling.
 *
 * This class is responsible for:
 * - Sending heartbeat data to the server
 * - Checking SDK configuration before sending heartbeat
 * - Generating status reports about the periodic work
 *
 * Uses WorkManager
 *
 * @param context Context used to obtain the application context
 */
class HeartbeatManager(context: Context) : CoroutineScope {

    companion object {
        @Volatile
        internal var instance: HeartbeatManager? = null

        private val provider = HeartbeatManagerProvider()

        /** The one shared manager, built from the application context on first use. */
        fun getInstance(context: Context): HeartbeatManager = provider.getInstance(context)
    }

    /**
     * Only the application context is kept, so the manager holds no Activity or Service alive.
     */
    private val context: Context = context.applicationContext
    private val sdkConfig = PreferenceStore.getInstance(context)
    private val authService = SdkAuthService.getInstance(context)

    // lifecycle for coroutines
    private val job: CompletableJob = SupervisorJob()
    /**
     * With a SupervisorJob a failing child coroutine does not cancel its siblings; cancelling job
     * in shutdown ends them all.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + job

    /**
     * Sends a heartbeat directly.
     *
     * @return true if it was sent or skipped because the SDK is disabled or not configured, false on error
     */
    suspend fun sendHeartbeat(trigger: String = "scheduler"): Boolean {
        return try {
            // Skipped sends return true, so false comes only from the catch block or from
            // postHeartbeat.
            if (!sdkConfig.isSdkEnabled) {
                SdkLogger.warn("SDK is not enabled for sending heartbeat!")
                return true
            }

            if (sdkConfig.wiseId == null || sdkConfig.initialConfig == null) {
                SdkLogger.warn("SDK is not configured for sending heartbeat!")
                return true
            }

            val requestData = heartbeatParams.withTrigger(trigger).collectFields(includeSensors = false)

            // The time is stored before sending, so it is updated even when postHeartbeat
            // returns false.
            sdkConfig.lastHeartbeat = System.currentTimeMillis()

            return authService.postHeartbeat(requestData)

        } catch (e: Throwable) {
            SdkLogger.error("Error sending heartbeat, e= ${e.message}", e)
            false
        }
    }

    /**
     * Resolved on first access and cached, including a null result, so a failed getInstance is
     * logged once and never retried; every caller treats null as no scheduling.
     */
    private val workManager: Lazy<WorkManager?> = lazy {
        try {
            WorkManager.getInstance(this.context)
        } catch (e: Throwable) {
            SdkLogger.warn("WorkManager is not available, periodic heartbeat disabled: ${e.message}", "ElbeVia-Heartbeat")
            null
        }
    }

    private val heartbeatParams: HeartbeatParamsBuilder =
        HeartbeatParamsBuilder(context, PreferenceStore.getInstance(context), null)

    /**
     * Get detailed WorkManager status report
     */
    fun getStatusReport(): String {
        val workInfos = try {
            // get() blocks the calling thread until WorkManager answers; any failure yields an
            // empty work section.
            workManager.value?.getWorkInfosByTag("WTHeartbeatWorker")?.get() ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }

        val report = StringBuilder().apply {
            appendLine("Work count: ${workInfos.size}")
            workInfos.forEach { workInfo ->
                appendLine("ID: ${workInfo.id}")
                appendLine("State: ${workInfo.state}")
                appendLine("Run attempt: ${workInfo.runAttemptCount}")
                appendLine("Next schedule: ${Date(workInfo.nextScheduleTimeMillis)}")
                appendLine("Output data: ${workInfo.outputData}")
                appendLine("---")
            }

            val lastHeartbeat = sdkConfig.lastHeartbeat
            if (lastHeartbeat != null) {
                // Integer division truncates: a difference of 7,290,000 ms gives 7,290 s and then
                // 121 minutes.
                val timeDiff = System.currentTimeMillis() - lastHeartbeat
                appendLine("Last heartbeat: ${timeDiff / 1000 / 60} minutes ago")
            }
        }

        return report.toString()
    }

    /**
     * Cancels the legacy scheduling, enqueues the periodic work and sends a scheduler heartbeat.
     */
    internal suspend fun startup() = HeartbeatStarter(this).run()

    /**
     * Clean shutdown
     */
    fun shutdown() {
        try {
            // Cancelling the unique work first, then the job, stops both future scheduled runs and
            // coroutines still running in this scope.
            workManager.value?.cancelUniqueWork("WTHeartbeatWorker")
            job.cancel()
            instance = null
            SdkLogger.debug("Heartbeat system shutdown", "ElbeVia-Heartbeat")
        } catch (e: Exception) {
            SdkLogger.getInstance().error("Error during shutdown, e=${e.message}", e, "ElbeVia-Heartbeat")
        }
    }

    // ---- Implementation details ------------------------------------------------------

    // Heartbeat interval from the config (in seconds), converted to milliseconds
    internal fun heartbeatIntervalMillis(): Long =
        (sdkConfig.config?.heartbeatInterval?.toLongOrNull() ?: WTConfig.DEFAULT.heartbeatInterval.toLong()) * 1000

    /**
     * Returns false when WorkManager is unavailable or enqueueing throws, true once the request is
     * handed over.
     */
    internal fun schedulePeriodicWork(): Boolean {
        val wm = workManager.value ?: return false

        return try {
            // Every constraint is relaxed so the worker runs regardless of battery, charging,
            // storage or idle state; the idle setter is only called from API 23.
            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .setRequiresStorageNotLow(false)
                    .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        setRequiresDeviceIdle(false)
                    }
                }
                .build()

            // The config gives the interval in seconds: a missing config or non-numeric
            // text falls back to 21600, and 3600 becomes 3,600,000 ms; WorkManager raises any
            // period below 15 minutes to that minimum.
            val intervalSeconds = (sdkConfig.config?.heartbeatInterval ?: WTConfig.DEFAULT.heartbeatInterval).toLongOrNull() ?: WTConfig.DEFAULT.heartbeatInterval.toLong()
            // Linear backoff adds 5 minutes per retry attempt, so a worker asking to retry waits
            // 5, then 10, then 15 minutes.
            val req = PeriodicWorkRequestBuilder<WTHeartbeatWorker>(
                intervalSeconds * 1000, TimeUnit.MILLISECONDS,
                PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS, TimeUnit.MILLISECONDS // 5 minute flexibility window
            )
                .setConstraints(constraints)
                .addTag("WTHeartbeatWorker")
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    5L, TimeUnit.MINUTES
                )
                .build()

            // UPDATE changes an already enqueued WTHeartbeatWorker in place instead of cancelling
            // it, so repeated scheduling keeps one entry.
            wm.enqueueUniquePeriodicWork(
                "WTHeartbeatWorker",
                ExistingPeriodicWorkPolicy.UPDATE,
                req
            )
            true
        } catch (e: Exception) {
            SdkLogger.getInstance().error("WorkManager setup failed, e= ${e.message}", e, "ElbeVia-Heartbeat")
            false
        }

    }

    /**
     * Each older mechanism is cleared in its own try block, so a failure with one still lets the
     * other be removed; failures are logged only at debug level.
     */
    internal fun cancelLegacyScheduling() {
        // Legacy JobScheduler job
        try {
            val js = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            // Matching both the job id and the service class leaves untouched any unrelated job of
            // the host app that reuses id 2001.
            js?.allPendingJobs
                ?.firstOrNull { it.id == 2001 && it.service?.className == "io.elbevia.sdk.core.services.WTHeartbeatJobService" }
                ?.id
                ?.let { js.cancel(it) }
        } catch (t: Throwable) {
            SdkLogger.debug("Legacy heartbeat job cleanup failed: $t", "ElbeVia-Heartbeat")
        }

        // Legacy BroadcastReceiver + AlarmManager
        try {
            val alarmIntent = Intent("io.elbevia.sdk.HEARTBEAT").setComponent(
                ComponentName(
                    context.packageName,
                    "io.elbevia.sdk.core.services.WTHeartbeatReceiver"
                )
            )
            // FLAG_NO_CREATE makes getBroadcast return null when no matching intent exists, so
            // nothing is created just to be cancelled; from API 23 the immutable flag is added.
            val flags = PendingIntent.FLAG_NO_CREATE or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
            val pi = PendingIntent.getBroadcast(context, 1001, alarmIntent, flags)

            if (pi != null) {
                (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(pi)
                pi.cancel()
            }
        } catch (t: Throwable) {
            SdkLogger.debug("Legacy heartbeat alarm cleanup failed: $t", "ElbeVia-Heartbeat")
        }
    }
}
