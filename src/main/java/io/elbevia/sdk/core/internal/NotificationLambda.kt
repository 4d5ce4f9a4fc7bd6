/*
 * Sends a "notification" heartbeat through the tracker's referrer store, and does nothing when
 * that store is null.
 */
package io.elbevia.sdk.core.internal

internal class NotificationLambda(
    private val tracker: TrackingResolver
) {
    suspend operator fun invoke() {
        tracker.referrerStore?.sendHeartbeat("notification")
    }
}
