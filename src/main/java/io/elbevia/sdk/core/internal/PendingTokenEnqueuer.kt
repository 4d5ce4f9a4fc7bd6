/*
 * Waits for TrackingResolver initialization, then submits the push token at once if the resolver
 * is authenticated and enabled; otherwise it stores the token in pendingPushTokens under
 * pendingMutex.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.sync.withLock

/**
 * Submits a push token when the SDK is ready, otherwise keeps it as pending.
 */
internal class PendingTokenEnqueuer(private val tokenManager: TrackingResolver, private val token: String) {
    suspend fun run() {
        tokenManager.awaitInitialization()
        if (tokenManager.isAuthenticated && tokenManager.enabled){
            tokenManager.submitPushToken(token)
            return
        }
        // SDK not ready - enqueue as pending
        tokenManager.pendingMutex.withLock {
            // Checked inside the lock so that concurrent calls with the same token add it only
            // once.
            if (!tokenManager.pendingPushTokens.contains(token)) {
                tokenManager.pendingPushTokens.add(token)
                SdkLogger.getInstance().debug("FCM token enqueued (pending): SDK not ready (auth=${tokenManager.isAuthenticated}, enabled=${tokenManager.enabled})")
            }
        }
    }
}
