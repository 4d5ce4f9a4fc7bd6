/*
 * Clears the running flag under the mutex, then cancels and drops all jobs and the worker, so
 * refreshCache reloads next time.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.sync.withLock

/**
 * Stops the queue: clears the running flag, cancels all per-request jobs
 * and cancels the worker.
 */
internal suspend fun RequestQueue.stopCache() {
    mutex.withLock {
        isRunning = false
    }

    jobs.values.forEach { it.cancel() }
    jobs.clear()

    worker?.cancel()
    worker = null
}
