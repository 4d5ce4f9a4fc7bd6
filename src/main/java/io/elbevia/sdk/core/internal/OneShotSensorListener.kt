/*
 * Turns the first usable sensor reading into a MotionDataField and resumes a waiting coroutine
 * with it. The shared received flag makes later callbacks return at once, and the listener
 * unregisters itself after resuming.
 */
package io.elbevia.sdk.core.internal

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CancellableContinuation

internal class OneShotSensorListener(
    private val received: Ref.BooleanRef,
    private val continuation: CancellableContinuation<MotionDataField?>,
    private val owner: SensorHelper,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        if (received.element) {
            return
        }

        if (event != null) {
            // Assumes at least three values, taken as x, y and z.
            val x = event.values[0].toDouble()
            val y = event.values[1].toDouble()
            val z = event.values[2].toDouble()
            val motion = MotionDataField(x, y, z)
            // A reading whose three absolute axis values all format as "0.00" returns here without
            // resuming the continuation or unregistering, so a later reading is taken instead.
            if (
                MotionDataField.formatValue(abs(x)) == "0.00" &&
                    MotionDataField.formatValue(abs(y)) == "0.00" &&
                    MotionDataField.formatValue(abs(z)) == "0.00"
            ) {
                return
            }

            received.element = true
            continuation.resume(value = motion)
            owner.sensorManager.unregisterListener(this)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
