/*
 * Starts the heartbeat of one HeartbeatManager: run cancels the coroutine-based heartbeat first,
 * then tries to enqueue periodic work, and logs the interval in seconds and a status report only
 * when that succeeds.
 */
package io.elbevia.sdk.core.internal

internal class HeartbeatStarter(private val manager: HeartbeatManager) {
    /**
     * Initializes the heartbeat with WorkManager and sends a scheduler heartbeat
     */
    suspend fun run() {
        // First, cancel any legacy Coroutine-based heartbeat
        manager.cancelLegacyScheduling()

        // Try to enqueue WorkManager if possible
        if (manager.schedulePeriodicWork()) {
            SdkLogger.getInstance().debug(
                "Heartbeat initialized with WorkManager with ${manager.heartbeatIntervalMillis() / 1000}s interval!",
                tag = "ElbeVia-Heartbeat"
            )
            SdkLogger.getInstance().debug(manager.getStatusReport(), tag = "ElbeVia-Heartbeat")
        }

        // Sent whether or not the work was enqueued; the result is only logged.
        val success = manager.sendHeartbeat("scheduler")

        SdkLogger.getInstance().debug("sendHeartbeat-RESULT => $success")
    }
}
