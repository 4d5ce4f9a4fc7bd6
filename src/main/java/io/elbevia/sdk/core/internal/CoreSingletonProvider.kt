/*
 * Lazily creates one shared SdkAuthService with double-checked locking, built from the application
 * context so no Activity is held.
 */
package io.elbevia.sdk.core.internal

import android.content.Context

// Singleton provider
class CoreSingletonProvider {
    fun getInstance(context: Context): SdkAuthService {
        return SdkAuthService.instance ?: synchronized(this) {
            SdkAuthService.instance ?: SdkAuthService(context.applicationContext).also {
                SdkAuthService.instance = it
            }
        }
    }
}
