/*
 * Puts one request record into a RequestQueue, holding the queue's mutex for the duplicate check,
 * the store write and the expiry sweep. After the lock is released, it signals the consumer and
 * may start a flush.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.sync.withLock

/**
 * Adds [event] to the queue of [owner] under its mutex, wakes the queue and
 * starts a flush when the queue is running and has room for another request.
 */
internal class RecordEnqueuer(
    private val owner: RequestQueue,
    private val event: RequestRecord,
) {
    suspend fun run() {
        val shouldFlush = owner.mutex.withLock {
            // Clicks and attributions are skipped if one is already queued
            val skip = when (event.endpoint) {
                RequestType.SDK_CLICKS -> owner.hasRequestsOf(RequestType.SDK_CLICKS)
                RequestType.ATTRIBUTIONS -> owner.hasRequestsOf(RequestType.ATTRIBUTIONS)
                else -> false
            }
            if (!skip) {
                owner.store.enqueue(event)
                // The record is also kept in pending under its requestId, so a record with the
                // same id replaces the earlier entry.
                owner.pending[event.requestId] = event
                owner.dropExpired(System.currentTimeMillis())
                // The flush decision is made inside the lock, so running and inFlight are read
                // together with the enqueue; a skipped record gives false.
                owner.running && owner.inFlight.size < QueueConfig.defaults.maxConcurrency
            } else false
        }
        // The wake signal is sent even for a skipped record, and trySend never suspends.
        owner.wakeChannel.trySend(Unit)
        if (shouldFlush) {
            owner.runFlushTask()
        }
    }
}
