/*
 * Unregisters the listener from the host's sensor manager on every call, whatever the cause,
 * including null.
 */
package io.elbevia.sdk.core.internal

internal class SensorUnregisterListener(
    private val manager: SensorHelper,
    private val listener: OneShotSensorListener,
) : Function1<Throwable?, Unit> {
    override fun invoke(cause: Throwable?) {
        manager.sensorManager.unregisterListener(listener)
    }
}
