/*
 * Collects the latest accelerometer and magnetometer samples into Ref holders shared with
 * HeadingReader. Once both exist, it turns them into a compass heading and resumes the coroutine
 * that the reader suspended. The done flag records that the reader was resumed, so later
 * callbacks are ignored. After the first attempt to build a rotation matrix, the listener
 * unregisters itself whether or not the attempt succeeded.
 */
package io.elbevia.sdk.core.internal

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

/**
 * Combines accelerometer and magnetometer readings into a compass heading and
 * resumes the waiting continuation with it.
 */
class HeadingSensorListener(
    private val done: Ref.BooleanRef,
    private val magneticValues: Ref.ObjectRef<FloatArray?>,
    private val gravityValues: Ref.ObjectRef<FloatArray?>,
    private val continuation: CancellableContinuation<Double?>,
    private val sensorHelper: SensorHelper
) : SensorEventListener {
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Sensor callbacks can still arrive after the reader was resumed. This guard keeps the
        // continuation from being resumed a second time.
        if (done.element) return

        event ?: return

        when (event.sensor.type) {
            // The values are cloned because Android may reuse a SensorEvent and its array for
            // later readings.
            Sensor.TYPE_ACCELEROMETER -> gravityValues.element = event.values.clone()
            Sensor.TYPE_MAGNETIC_FIELD -> magneticValues.element = event.values.clone()
        }

        val magnetic = magneticValues.element
        val gravity = gravityValues.element

        // Nothing is computed until each sensor has reported at least once.
        if (magnetic != null && gravity != null) {
            val rotationMatrix = FloatArray(9)
            val orientationAngles = FloatArray(3)

            // getRotationMatrix returns false when the inputs can't produce a matrix, for example
            // when gravity is near zero in free fall.
            if (SensorManager.getRotationMatrix(
                    rotationMatrix,
                    null,
                    gravity,
                    magnetic
                )
            ) {
                SensorManager.getOrientation(rotationMatrix, orientationAngles)
                // Azimuth in degrees, normalized to [0, 360)
                var azimuthInDegrees = orientationAngles[0] * 180 / Math.PI
                // getOrientation gives the azimuth in radians in [-pi, pi]. For example, -pi/2
                // becomes -90 degrees and is shifted to 270.
                if (azimuthInDegrees < 0) {
                    azimuthInDegrees += 360.0
                }
                done.element = true
                continuation.resume(azimuthInDegrees)
            } else {
                WTLogger.instance.warn("Failed to compute rotation matrix.")
                done.element = true
                continuation.resume(null)
            }
            // Runs after both success and failure, so each listener makes one attempt.
            sensorHelper.sensorManager.unregisterListener(this)
        }
    }
}
