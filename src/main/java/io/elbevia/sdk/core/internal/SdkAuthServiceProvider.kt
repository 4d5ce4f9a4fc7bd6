/*
 * Lazily creates one shared SdkAuthService with double-checked locking, built from the application
 * context so no Activity is held.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import kotlin.reflect.KMutableProperty0

// Singleton provider
internal class SdkAuthServiceProvider {
    /** The application context of the first getInstance(context) call, for later calls without one. */
    @Volatile
    private var context: Context? = null

    fun getInstance(context: Context): SdkAuthService {
        this.context = context.applicationContext
        return SdkAuthService.instance ?: synchronized(this) {
            SdkAuthService.instance ?: SdkAuthService(context.applicationContext).also {
                SdkAuthService.instance = it
            }
        }
    }

    /** Returns the value in [storage], creating it from the remembered context on first use. */
    fun <T : Any> getInstance(storage: KMutableProperty0<T?>, init: (Context) -> T): T =
        storage.get() ?: synchronized(this) {
            storage.get() ?: init(checkNotNull(context) { "SDK is not initialized" }).also { storage.set(it) }
        }
}
