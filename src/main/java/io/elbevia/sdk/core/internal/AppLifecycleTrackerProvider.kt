/*
 * Returns the shared AppLifecycleTracker, checking the static instance before the synchronized
 * block and again inside it before building one.
 */
package io.elbevia.sdk.core.internal

import android.content.Context

internal class AppLifecycleTrackerProvider {
    fun getInstance(context: Context): AppLifecycleTracker {
        AppLifecycleTracker.instance?.let { return it }

        return synchronized(this) {
            AppLifecycleTracker.instance?.let { return it }
            // Built from the application context rather than the caller's, so a passed-in Activity
            // is not kept.
            AppLifecycleTracker(context.applicationContext)
                .also { AppLifecycleTracker.instance = it }
        }
    }
}
