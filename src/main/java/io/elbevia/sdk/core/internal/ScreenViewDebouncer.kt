/*
 * Decides whether a screen view should be tracked, suppressing repeats of the same screen within
 * 500 ms on the elapsed-realtime clock.
 */
package io.elbevia.sdk.core.internal

import android.os.SystemClock

internal class ScreenViewDebouncer {
    var lastScreenName: String? = null
    var lastTime: Long = 0
    var lastTracked: Boolean = false
    var debounceInterval: Long = 500L

    @Synchronized
    fun shouldTrack(screenName: String, isAppInForeground: Boolean): Boolean {
        val currentTime = SystemClock.elapsedRealtime()
        val isWithinInterval = (currentTime - lastTime) < debounceInterval

        // A repeat within the interval passes only once, in the foreground, after an untracked
        // view. A background view at 0 ms returns true, a foreground one at 300 ms passes, and one
        // at 400 ms doesn't.
        if (screenName == lastScreenName && isWithinInterval) {
            return if (isAppInForeground && !lastTracked) {
                lastTracked = true
                lastTime = currentTime
                true
            } else {
                false
            }
        } else {
            lastScreenName = screenName
            lastTime = currentTime
            lastTracked = isAppInForeground
            return true
        }
    }
}
