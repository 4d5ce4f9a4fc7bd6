/*
 * Completes RotationVectorSampler's waiting coroutine with the first usable rotation-vector
 * reading, converted through a rotation matrix into orientation angles and wrapped in a
 * MotionDataField. After resuming, it unregisters itself from the sampler's SensorManager.
 */
package io.elbevia.sdk.core.internal

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class RotationVectorListener(
    private val received: Ref.BooleanRef,
    private val continuation: CancellableContinuation<MotionDataField?>,
    private val sampler: RotationVectorSampler,
) : SensorEventListener {

    override fun onSensorChanged(event: SensorEvent?) {
        // Events can still arrive before unregistering takes effect, and resuming a continuation
        // twice throws, so later events are dropped.
        if (received.element) return

        if (event == null) return

        received.element = true

        val rotationMatrix = FloatArray(9)
        // Copies the event values, since the framework may reuse that array.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values.clone())
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)

        val data = MotionDataField(
            x = orientation[2].toDouble(),
            y = orientation[1].toDouble(),
            z = orientation[0].toDouble()
        )

        continuation.resume(data)
        sampler.sensorManager.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // no-op
    }
}
