/*
 * Returns the one shared HeartbeatManager, creating it from the application context under
 * double-checked locking on first use.
 */
package io.elbevia.sdk.core.internal

import android.content.Context

class HeartbeatManagerProvider {
    fun getInstance(context: Context): HeartbeatManager {
        return HeartbeatManager.instance ?: synchronized(this) {
            HeartbeatManager.instance ?: HeartbeatManager(context.applicationContext).also { HeartbeatManager.instance = it }
        }
    }
}
