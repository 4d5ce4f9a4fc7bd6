/*
 * Suspends until an enqueue sends a wake signal, and consumes that one signal.
 */
package io.elbevia.sdk.core.internal

/** Waits until the queue of [owner] is woken. */
internal class WakeSignalWaiter(private val owner: RequestQueue) {
    suspend fun run() {
        owner.wakeChannel.receive()
    }
}
