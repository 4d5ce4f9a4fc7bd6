/*
 * Sends one event straight to submission or parks it in the resolver's pending list. Before
 * choosing, it always flushes pending click matches first.
 */
package io.elbevia.sdk.core.internal

import io.elbevia.sdk.core.models.WTEvent

import kotlinx.coroutines.sync.withLock

/**
 * Submits the event right away when the SDK is ready, otherwise keeps it in the pending queue.
 */
internal class PendingEventEnqueueJob(private val owner: TrackingResolver, private val event: WTEvent) {
    suspend fun run() {
        owner.submitPendingClickMatches()
        if (owner.canSendAttribution() && owner.enabled) {
            owner.submitEvent(event)
            return
        }
        owner.pendingMutex.withLock {
            // The check and the add both run under the pending mutex. That way two jobs enqueueing
            // an equal WTEvent at the same time store it only once.
            if (!owner.pendingEvents.contains(event)) {
                owner.pendingEvents.add(event)
                WTLogger.instance.debug("Event enqueued (pending): ${event.name} \u2014 SDK not ready (auth=${owner.canSendAttribution()}, enabled=${owner.enabled})")
            }
        }
    }
}
