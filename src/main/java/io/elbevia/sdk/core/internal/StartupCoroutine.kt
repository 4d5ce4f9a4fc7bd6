/*
 * Initializes the tracking core, marks the controller initialized and, when automatic start is
 * configured, schedules the first tracking attempt; any exception thrown during these steps is
 * logged, not rethrown.
 */
package io.elbevia.sdk.core.internal

import io.elbevia.sdk.core.models.WTInitialConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class StartupCoroutine(
    private val controller: TrackingStarter,
    private val config: WTInitialConfig,
) {
    suspend fun run() {
        runCatching {
            controller.core.initialize(config)
            controller.initialized = true
            if (config.startTrackerAutomatically) {
                IoScope.launch {
                    // The waiting time is in seconds: a value of 5 waits 5,000 ms before attempt
                    // 0.
                    delay(config.trackingWaitingTime * 1_000L)
                    controller.startTracking(0)
                }
            }
        }.onFailure { error ->
            SdkLogger.getInstance().error("${error.message ?: "Some Exception Happened!"}", error = error)
        }
    }
}
