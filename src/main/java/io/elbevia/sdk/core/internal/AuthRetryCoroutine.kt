/*
 * Loop that waits a fixed interval before each authentication attempt. It stops when the SDK is
 * disabled or authenticate throws, or after a success, which starts a deferred-link lookup.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.delay

/** Retries authentication until it succeeds, the SDK is disabled or an error occurs. */
internal suspend fun SdkInitializer.retryAuthentication() {
    val interval = QueueConfig.defaults.authRetryIntervalMs
    while (true) {
        // The delay comes before the first check, so the first attempt happens one full interval
        // after the call.
        delay(interval)

        if (!storage.isSdkEnabled) {
            SdkLogger.debug("Auth retry stopped: SDK is not enabled")
            return
        }

        val authenticated = runCatching { authenticate() }
            .getOrElse { error ->
                SdkLogger.error(error.message ?: "Auth retry failed permanently", error)
                return
            }

        if (authenticated) {
            SdkLogger.info("SDK authenticated by the background retry job")

            lookupDeferredLink(attempt = 1)
            return
        }
    }
}
