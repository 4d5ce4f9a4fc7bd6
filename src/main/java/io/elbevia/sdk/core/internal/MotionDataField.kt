/*
 * Holds a three-axis reading and renders it as a map of strings.
 */
package io.elbevia.sdk.core.internal

import java.util.Locale

internal data class MotionDataField(val x: Double, val y: Double, val z: Double) {
    fun toMap(): Map<String, String> =
        mapOf(
            "x" to formatValue(x),
            "y" to formatValue(y),
            "z" to formatValue(z),
        )

    companion object {
        // Locale.US keeps a dot decimal separator, so 1.236 becomes 1.24.
        fun formatValue(value: Double): String = String.format(Locale.US, "%.2f", value)
    }
}

/** Formats this value like [MotionDataField.formatValue]. */
internal fun Double.formatValue(): String = MotionDataField.formatValue(this)
