/*
 * Waits delayMillis, then repeats the deferred-link lookup on the SdkInitializer with attempt
 * increased by one.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.delay

private class DelayedRetry(
    private val delayMillis: Long,
    private val retryTask: SdkInitializer,
    private val attempt: Int,
) {
    suspend fun run() {
        delay(delayMillis)
        retryTask.lookupDeferredLink(attempt = attempt + 1)
    }
}
