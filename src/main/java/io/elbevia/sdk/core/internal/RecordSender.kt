/*
 * Sends one queued request and then settles the result under the queue's mutex. On success the
 * request is deleted from the store and the pending set. On failure it goes to the queue's retry
 * scheduling.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.sync.withLock

internal class RecordSender(
    private val queue: RequestQueue,
    private val request: RequestRecord,
) {
    suspend fun run() {
        try {
            val (_, failure) = queue.send(request)
            queue.mutex.withLock {
                if (failure == null) {
                    queue.store.delete(request.requestId)
                    queue.pending.remove(request.requestId)
                } else {
                    queue.scheduleRetry(request, failure)
                }
            }
        } finally {
            // Always release the request's in-flight slot and wake the queue, even on failure
            queue.mutex.withLock {
                queue.inFlight.remove(request.requestId)
                queue.jobs.remove(request.requestId)
            }
            // trySend does not suspend; if the channel cannot accept the signal, it is dropped.
            queue.wakeChannel.trySend(Unit)
        }
    }
}
