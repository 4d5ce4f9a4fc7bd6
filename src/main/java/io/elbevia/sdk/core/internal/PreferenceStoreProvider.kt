package io.elbevia.sdk.core.internal

import android.content.Context

/** Lazily creates the shared [PreferenceStore] bound to the application context. */
internal class PreferenceStoreProvider {
    fun getInstance(context: Context): PreferenceStore {
        return PreferenceStore.instance ?: synchronized(this) {
            // This second null check inside the lock stops two threads that both missed the first
            // check from each building a store.
            PreferenceStore.instance ?: PreferenceStore(context.applicationContext)
                .also { PreferenceStore.instance = it }
        }
    }
}
