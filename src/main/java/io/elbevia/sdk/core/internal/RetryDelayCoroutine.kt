/*
 * Waits three seconds, then retries the tracking start with the attempt count plus one, so 2
 * becomes 3.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.delay

internal class RetryDelayCoroutine(
    private val controller: TrackingStarter,
    private val count: Int,
) {
    suspend fun run() {
        delay(3_000)
        controller.startTracking(count + 1)
    }
}
