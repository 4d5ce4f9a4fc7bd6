/*
 * Reloads stored requests into the pending map once per start, under the mutex, then signals the
 * flush worker and makes sure one is running.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Starts the queue if it is not already running and reloads the stored
 * requests into [RequestQueue.pending]. Then wakes the worker, or starts a
 * new one if none is active.
 */
internal suspend fun RequestQueue.refreshCache() {
    mutex.withLock {
        if (!isRunning) {
            isRunning = true

            pending.clear()
            store.getRequests().forEach { pending[it.requestId] = it }

            // Reset scheduled retry times so reloaded requests are due at once.
            pending.values.filter { it.nextAttemptAt > 0 }.forEach {
                pending[it.requestId] = it.copy(nextAttemptAt = 0)
            }
        }
    }

    wakeChannel.trySend(Unit)
    // The also block runs even when worker is null, so a missing or finished worker is replaced by
    // a newly launched runFlush.
    worker?.takeIf { it.isActive } ?: worker?.cancel().also {
        worker = IoScope.launch { runFlush() }
    }
}
