/*
 * Lazily creates one shared SdkSubmissionManager with double-checked locking, passing the
 * application context so the instance never holds the Activity given as context.
 */
package io.elbevia.sdk.core.internal

import android.content.Context

// Singleton provider
internal class RequestQueueProvider {
    fun getInstance(context: Context): SdkSubmissionManager {
        return SdkSubmissionManager.instance ?: synchronized(this) {
            SdkSubmissionManager.instance ?: SdkSubmissionManager(context.applicationContext).also {
                SdkSubmissionManager.instance = it
            }
        }
    }
}
