/*
 * Writes the given framework and version strings into the shared PreferenceStore instance, so
 * later reads of sdkFramework and sdkVersion return them.
 */
package io.elbevia.sdk.core.utils.wrapper

import android.content.Context
import io.elbevia.sdk.core.internal.PreferenceStore

class ResourceWrapper(context: Context) {
    
    private val config = PreferenceStore.getInstance(context)
    
    fun setFramework(framework: String) {
        config.sdkFramework = framework
    }
    
    fun setVersion(version: String) {
        config.sdkVersion = version
    }
}
