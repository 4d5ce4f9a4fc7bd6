/*
 * Process-wide singleton that hooks the SDK into app and activity lifecycles. registerCallbacks
 * adds the DeepLinkHandler and any ScreenTrackingCallbacks as activity callbacks at once, and
 * posts the adding of the process lifecycle observer to the main thread; unregisterCallbacks posts
 * the reverse. The observer forwards ON_START to startCallback and marks the tracker paused on
 * ON_PAUSE and ON_DESTROY. activityCallbacks must be set before registerCallbacks, or its
 * callbacks are not registered.
 */
package io.elbevia.sdk.core.internal

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

class AppLifecycleTracker(context: Context) {

    companion object {

        @Volatile
        internal var instance: AppLifecycleTracker? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * later calls return the first instance and ignore their context.
         */
        internal fun getInstance(context: Context): AppLifecycleTracker {
            return instance ?: synchronized(this) {
                instance ?: AppLifecycleTracker(context).also { instance = it }
            }
        }

        private fun onLifecycleEvent(tracker: AppLifecycleTracker, owner: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> {
                    SdkLogger.getInstance().warn("Lifecycle.Event.ON_START")
                    tracker.startCallback?.invoke()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    SdkLogger.getInstance().warn("Lifecycle.Event.ON_PAUSE")
                    tracker.paused = true
                }
                Lifecycle.Event.ON_DESTROY -> {
                    SdkLogger.getInstance().warn("Lifecycle.Event.ON_DESTROY")
                    tracker.paused = true
                }
                else -> {
                }
            }
        }

        private fun registerLifecycleObserver(tracker: AppLifecycleTracker) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(tracker.lifecycleObserver)
        }

        private fun unregisterLifecycleObserver(tracker: AppLifecycleTracker) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(tracker.lifecycleObserver)
            // Removes the activity callbacks the tracker added and clears the screen-tracking
            // state, so a later registration starts with no last activity, a zero count and no
            // pending track.
            tracker.application?.unregisterActivityLifecycleCallbacks(tracker.deepLinkHandler)
            (tracker.activityCallbacks)?.also {
                tracker.application?.unregisterActivityLifecycleCallbacks(it)
                // Reset the screen tracking state
                it.lastActivityName = null
                it.startedCount = 0
                it.pendingTrack = false
            }
        }
    }

    internal val preferenceStore = PreferenceStore.getInstance(context.applicationContext)
    internal val intervalMillis: Long = 1000L
    internal var job: Job? = null

    internal var paused: Boolean = false
    private val application = context.applicationContext as? Application

    internal var startCallback: AppStartedCallback? = null
    internal var activityCallbacks: ScreenTrackingCallbacks? = null
    internal val deepLinkHandler: DeepLinkHandler = DeepLinkHandler(preferenceStore)

    /**
     * One observer instance is kept so that removeObserver during unregistering finds the same
     * object that was added.
     */
    private val lifecycleObserver : LifecycleEventObserver = LifecycleEventObserver { owner, event -> onLifecycleEvent(this@AppLifecycleTracker, owner, event) }



    internal fun registerCallbacks() {
        application?.registerActivityLifecycleCallbacks(deepLinkHandler)
        activityCallbacks?.let {
            this.application?.registerActivityLifecycleCallbacks(it)
        }
        // Posted to the main thread because a ProcessLifecycleOwner lifecycle may only be changed
        // there; the activity callbacks above are registered synchronously on the calling thread.
        Handler(Looper.getMainLooper()).post { registerLifecycleObserver(this@AppLifecycleTracker) }
    }

    internal fun unregisterCallbacks() {
        Handler(Looper.getMainLooper()).post { unregisterLifecycleObserver(this@AppLifecycleTracker) }
    }

    /**
     * Set by the session-timing step while it rewrites the stored session state, and cleared
     * again when it ends.
     */
    @Volatile
    internal var isSessionActive: Boolean = false

    /**
     * Ticks the stored active time once per interval while the app is not paused, until the
     * calling coroutine is cancelled.
     */
    internal suspend fun listenAppLifecycle() = coroutineScope { PeriodicTickLambda(this@AppLifecycleTracker)(this) }


}
