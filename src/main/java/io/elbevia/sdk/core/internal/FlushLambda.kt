/*
 * Wraps a RequestQueue as a suspending coroutine body that runs the queue once each time it is
 * launched, in whatever scope.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.CoroutineScope

// Coroutine body that runs the request queue
internal class FlushLambda(private val flusher: RequestQueue) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flusher.runQueue()
    }
}
