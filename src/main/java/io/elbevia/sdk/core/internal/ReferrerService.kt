/*
 * Loads the install referrer. A record already saved in preferences is used first. Otherwise the
 * optional referrer plugin, if its class is present, is queried on the IO dispatcher, and a
 * non-null result is saved. The result goes into referrerInfo and referrerFetched in the
 * companion, which all instances share, and every path through fetchReferrer sets both.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import io.elbevia.sdk.referrer.WTInstallReferrer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the install referrer through the optional ElbeVia referrer plugin.
 * Persists the result in [PreferenceStore] (REFERRER_INFO).
 */
internal class ReferrerService(private val context: Context) {

    private val logger = WTLogger.getInstance()

    private val storage: PreferenceStore = PreferenceStore.getInstance(context)

    /**
     * Uses the record stored in [PreferenceStore] if there is one.
     * Otherwise fetches the referrer on [Dispatchers.IO], persists the record, and sets the cache.
     */
    suspend fun fetchReferrer() {
        val stored = storage.getReferrerInfo()
        if (stored != null) {
            referrerInfo = stored
            referrerFetched = true
            return
        }
        // Any Throwable from the plugin, including linkage errors, is logged and turned into null,
        // so a plugin failure does not reach the caller.
        val info = withContext(context = Dispatchers.IO) {
            try {
                if (!isAvailable()) {
                    WTLogger.getInstance().warn("ElbeVia Referrer Plugin is not available")
                    null
                } else {
                    WTInstallReferrer.getInstallReferrer(
                        context,
                        ReferrerLogger()
                    )?.let {
                        // The plugin's four fields are copied unchanged; clickTime and installTime
                        // are in milliseconds.
                        ReferrerInfo(
                            referrer = it.referrer,
                            src = it.src,
                            clickTime = it.clickTime,
                            installTime = it.installTime,
                        )
                    }
                }
            } catch (e: Throwable) {
                logger.error("Failed to get Referrer Info: $e", throwable = e)
                null
            }
        }
        // Only a non-null result is persisted, so a failed or empty fetch is tried again on the
        // next call.
        if (info != null) {
            storage.putPrefValue(PreferenceKey.REFERRER_INFO, info)
        }
        referrerInfo = info
        // It is marked as fetched even when info is null, so readers can tell a finished attempt
        // from one that has not run yet.
        referrerFetched = true
    }

    private fun isAvailable(): Boolean {
        return isReferrerLibraryPresent()
    }

    companion object {

        /** Checks whether the optional referrer plugin is on the classpath. */
        fun isReferrerLibraryPresent(): Boolean {
            return try {
                // Class.forName also initializes the class, and any Throwable, not just
                // ClassNotFoundException, counts as the plugin being absent.
                Class.forName("io.elbevia.sdk.referrer.WTInstallReferrer")
                true
            } catch (e: Throwable) {
                WTLogger.getInstance().info("ElbeVia-referrer sdk is not available, error= $e")
                false
            }
        }


        /**
         * Companion state shared by every instance, written only by fetchReferrer.
         */
        var referrerInfo: ReferrerInfo? = null
            private set

        /** `true` once a stored or fetched referrer result has been taken over into [referrerInfo]. **/
        var referrerFetched: Boolean = false
            private set

    }


}
