/*
 * Owns the SensorManager used for the one-shot sensor reads and hands out the suspending readers:
 * compass heading, a three-axis reading from one sensor type, and the rotation vector.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class SensorHelper(context: Context) {
    val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** Registers [listener] for [sensor] at the UI rate the other readers use. */
    fun registerListener(listener: SensorEventListener, sensor: Sensor) {
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    /** Compass heading in degrees, or null without the sensors it needs. */
    suspend fun readHeading(): Double? = HeadingReader(this).readHeading()

    /** First non-zero reading of the sensor [type], or null when the device lacks it. */
    internal suspend fun readSensor(type: Int, name: String): MotionDataField? = SensorReader(this, type, name).read()

    /** One rotation-vector reading as orientation angles, or null without that sensor. */
    internal suspend fun readRotationVector(): MotionDataField? = RotationVectorSampler(sensorManager).sample()
}
