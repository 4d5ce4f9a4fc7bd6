/*
 * How far the system lets the app run in the background, reported as application_background_state:
 * restricted by battery saver or app inactivity, denied while battery optimisation applies, or
 * available.
 */
package io.elbevia.sdk.core.internal

internal enum class BackgroundRestriction {
    AVAILABLE,
    DENIED,
    RESTRICTED,
}
