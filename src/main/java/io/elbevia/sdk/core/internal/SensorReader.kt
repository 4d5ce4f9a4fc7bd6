/*
 * Turns a one-shot sensor listener callback into a suspending read.
 */
package io.elbevia.sdk.core.internal

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Read the value from the sensor
 */
internal class SensorReader(
    private val owner: SensorHelper,
    private val sensorType: Int,
    private val sensorName: String
) {
     suspend fun read(): MotionDataField? = suspendCancellableCoroutine { continuation ->
        val sensor = owner.sensorManager.getDefaultSensor(sensorType)
        // A missing sensor resumes at once with null instead of suspending.
        if (sensor == null) {
            SdkLogger.getInstance().warn("$sensorName Sensor is not available.")
            continuation.resume(null)
        } else {
            // This flag is shared with the listener, which is handed the continuation and the
            // owner along with it.
            val isResumed = Ref.BooleanRef()
            val listener = OneShotSensorListener(
                isResumed, continuation, owner
            )
            owner.registerListener(listener, sensor)
            // If the coroutine is cancelled, the owner and the listener are passed to
            // SensorUnregisterListener.
            continuation.invokeOnCancellation(SensorUnregisterListener(owner, listener))
        }
    }
}
