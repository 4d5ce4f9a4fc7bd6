/*
 * Runs when the app starts, but only while the resolver is running. It saves the start time, then
 * on IoScope checks activity times with no delay and finally requests attribution, in that order.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.launch

/** Handles the app start while the [TrackingResolver] is running. */
internal class AppStartedCallback(private val owner: TrackingResolver) : () -> Unit {
    override fun invoke() {
        if (!owner.running) return
        WTLogger.getInstance().debug("App Started")
        IoScope.launch {
            owner.preferences.setAppStartTime(System.currentTimeMillis())
            owner.checkActivityTimes(0)
            owner.trackAttribution()
        }
    }
}
