/*
 * Starts and stops tracking using the shared state held by TrackingResolver and PreferenceStore.
 * While initialized is false, startTracking hands the attempt count to RetryDelayCoroutine on the
 * IO scope. Once initialized, it needs both enabled flags before it marks the tracker running and
 * launches the request queue and the start sequence as separate coroutines. stopTracking tears
 * down the active-time job, the lifecycle callbacks, the heartbeat manager and the screen
 * deduplication state, then clears running and initialized.
 * After that, a later start goes back through the retry path until something sets the flag again.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import kotlinx.coroutines.launch

class TrackingStarter(
    context: Context,
) {
    // Lazily creates the shared initializer with double-checked locking on its companion
    internal val core: SdkInitializer = SdkInitializer.instance ?: synchronized(SdkInitializer) {
        SdkInitializer.instance ?: SdkInitializer(context.applicationContext).also { SdkInitializer.instance = it }
    }
    internal val tracker = TrackingResolver.getInstance(context)
    internal val settings: PreferenceStore = PreferenceStore.getInstance(context)

    var initialized: Boolean = false

    fun startTracking(attempt: Int) {
        // Give up after 30 retries
        if (attempt >= 30) {
            SdkLogger.getInstance().debug("‼️ Start Tracking: Max attempt reached! check logs.")
            return
        }

        if (!initialized) {
            SdkLogger.getInstance().debug("Start Tracking: SDK is not initialized yet, try after 3s ...")
            IoScope.launch {
                RetryDelayCoroutine(
                    this@TrackingStarter, attempt
                ).run()
            }
            return
        }

        // Both the preference store and the tracker's own settings must report the SDK enabled.
        // Only the first check returns early; the second just logs and skips starting.
        if (!settings.isSdkEnabled) {
            SdkLogger.getInstance().warn("Start Tracking: SDK is not enabled!")
            return
        }

        if (!tracker.preferences.isSdkEnabled) {
            SdkLogger.getInstance().warn("SDK is not enabled to start tracking!")
        } else if (tracker.running) {
            SdkLogger.getInstance().debug("WT Tracker is already running, skipping re-initialization")
        } else {
            SdkLogger.getInstance().debug("WT Tracker started")
            // Set before the coroutines launch, so a repeated call takes the already-running
            // branch instead of starting the request queue again.
            tracker.running = true
            IoScope.launch {
                FlushLambda(tracker.requestDispatcher)(this)
            }
            IoScope.launch {
                TrackingStartSequence(tracker).run()
            }
        }
    }

    fun stopTracking() {
        tracker.lifecycleTracker.job?.cancel()
        tracker.lifecycleTracker.job = null
        tracker.lifecycleTracker.unregisterCallbacks()

        tracker.heartbeatManager.shutdown()

        val screenDeduplicator = tracker.screenDeduplicator
        // The reset happens under the deduplicator's own lock, so code synchronizing on it never
        // sees a half-cleared screen, time and tracked flag.
        synchronized(screenDeduplicator) {
            screenDeduplicator.lastScreenName = null
            screenDeduplicator.lastTime = 0L
            screenDeduplicator.lastTracked = false
        }

        tracker.running = false
        initialized = false
    }
}
