/*
 * Turns the callback-based sensor API into a suspending call. It checks that both sensors exist,
 * creates the state shared with one HeadingSensorListener, and registers that listener for both
 * sensors. It then stays suspended until the listener resumes it.
 */
package io.elbevia.sdk.core.internal

import android.hardware.Sensor
import android.hardware.SensorManager

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Reads a single compass heading in degrees, or null when the sensors are missing
 * or the rotation matrix can't be computed.
 */
class HeadingReader(private val sensorHelper: SensorHelper) {
    suspend fun readHeading(): Double? = suspendCancellableCoroutine { continuation ->

        val magnetometer = sensorHelper.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val accelerometer = sensorHelper.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // Resumes with null at once; otherwise the call would stay suspended forever, because no
        // listener would ever complete it.
        if (magnetometer == null || accelerometer == null) {
            WTLogger.instance.warn("Required sensors for heading are not available.")
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }

        // These holders are passed by reference, so callbacks from both sensors write into the
        // same slots that the listener reads.
        val magneticValues = Ref.ObjectRef<FloatArray?>()
        val gravityValues = Ref.ObjectRef<FloatArray?>()
        val done = Ref.BooleanRef()
        val listener = HeadingSensorListener(
            done,
            magneticValues,
            gravityValues,
            continuation,
            sensorHelper
        )

        // The same listener instance is registered for both sensors and tells their readings apart
        // by sensor type.
        sensorHelper.sensorManager.registerListener(
            listener,
            magnetometer,
            SensorManager.SENSOR_DELAY_UI
        )
        sensorHelper.sensorManager.registerListener(
            listener,
            accelerometer,
            SensorManager.SENSOR_DELAY_UI
        )
        // Attaches a cancellation handler built from the sensor host and the listener. It covers
        // the case where the caller is cancelled before a heading arrives.
        continuation.invokeOnCancellation(ListenerUnregisterLambda(sensorHelper, listener))
    }
}
