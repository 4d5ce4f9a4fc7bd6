/*
 * Lazily creates one shared RequestQueue with double-checked locking, passing the
 * application context so the instance never holds the Activity given as context.
 */
package io.elbevia.sdk.core.internal

import android.content.Context

// Singleton provider
internal class RequestQueueProvider {
    fun getInstance(context: Context): RequestQueue {
        return RequestQueue.instance ?: synchronized(this) {
            RequestQueue.instance ?: RequestQueue(context.applicationContext).also {
                RequestQueue.instance = it
            }
        }
    }
}
