/*
 * Charging state reported as battery_state, read from the sticky battery broadcast.
 */
package io.elbevia.sdk.core.internal

internal enum class BatteryState {
    CHARGING,
    UNPLUGGED,
    FULL,
    UNKNOWN,
}
