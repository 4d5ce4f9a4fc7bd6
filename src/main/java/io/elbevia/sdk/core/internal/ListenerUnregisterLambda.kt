/*
 * Cleanup callback that detaches the heading sensor listener when a coroutine ends.
 */
package io.elbevia.sdk.core.internal

/**
 * Unregisters [listener] from the host's sensor manager when the awaiting coroutine ends.
 */
internal class ListenerUnregisterLambda(
    val host: SensorHelper,
    val listener: HeadingSensorListener
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Runs for every outcome, including a null cause on normal completion.
        host.sensorManager.unregisterListener(listener)
    }
}
