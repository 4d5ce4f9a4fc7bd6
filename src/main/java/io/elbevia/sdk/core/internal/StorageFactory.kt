/*
 * Builds a new RequestStore from the store's preferences and Gson on each call.
 */
package io.elbevia.sdk.core.internal

internal class StorageFactory(private val storage: PreferenceStore) : Function0<RequestStore> {
    override fun invoke(): RequestStore = RequestStore(storage.preferences, storage.gson)
}
