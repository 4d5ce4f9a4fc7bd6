/*
 * Wraps a TrackingResolver as a suspending coroutine body that submits one ATTRIBUTIONS request
 * per launch; the given scope is not used.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.CoroutineScope

// Coroutine body that submits the attributions request
internal class SendAttributionsLambda(private val sender: TrackingResolver) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        sender.submitRequest(RequestType.ATTRIBUTIONS)
    }
}
