/*
 * Suspends until one rotation-vector reading is available and returns it as a MotionDataField, or
 * returns null when the device has no such sensor. It registers a RotationVectorListener at UI
 * rate, which resumes the coroutine and unregisters itself.
 */
package io.elbevia.sdk.core.internal

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

internal class RotationVectorSampler(val sensorManager: SensorManager) {

    suspend fun sample(): MotionDataField? =
        suspendCancellableCoroutine { cont ->
            val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

            if (sensor == null) {
                SdkLogger.warn("Rotation Vector Sensor is not available.")
                cont.resume(null)
                return@suspendCancellableCoroutine
            }

            val received = Ref.BooleanRef()
            lateinit var listener: SensorEventListener

            listener = RotationVectorListener(received, cont, this@RotationVectorSampler)

            sensorManager.registerListener(
                listener,
                sensor,
                SensorManager.SENSOR_DELAY_UI
            )

            // If the caller is cancelled before any event arrives, the listener is removed here so
            // that it stops receiving sensor updates.
            cont.invokeOnCancellation {
                sensorManager.unregisterListener(listener)
            }
        }
}
