/*
 * Sends a "notification" heartbeat through the tracker's heartbeat manager.
 */
package io.elbevia.sdk.core.internal

internal class NotificationLambda(
    private val tracker: TrackingResolver
) {
    suspend operator fun invoke() {
        tracker.heartbeatManager.sendHeartbeat("notification")
    }
}
