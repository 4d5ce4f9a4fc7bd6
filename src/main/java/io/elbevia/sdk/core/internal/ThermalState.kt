/*
 * Device thermal level reported as thermal_state, from PowerManager's status or, before API 29,
 * from the battery temperature.
 */
package io.elbevia.sdk.core.internal

internal enum class ThermalState {
    NORMAL,
    FAIR,
    SERIOUS,
    CRITICAL,
}
