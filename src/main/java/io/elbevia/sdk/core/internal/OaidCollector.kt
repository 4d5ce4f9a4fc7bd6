/*
 * Reads the device OAID once, stores it, and exposes it through shared companion state. fetchOaid
 * checks the stored initial config and runs the fetch on the IO dispatcher. When the ID has
 * changed, it keeps the previous value under OLD_OAID_INFO. It then refreshes cachedOaidInfo from
 * storage and sets oaidReady last.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OaidCollector(
    internal val context: Context
) {
    internal val logger = SdkLogger.getInstance()
    private val storage = PreferenceStore.getInstance(context)

    companion object {
        var oaidReady = false
            private set
        var cachedOaidInfo: AdIdInfo? = null
            private set

        /** Callers' names for [oaidReady] and [cachedOaidInfo]. */
        val isOaidReady: Boolean get() = oaidReady
        val adIdInfo: AdIdInfo? get() = cachedOaidInfo

        fun isOaidSdkAvailable(): Boolean {
            // Any Throwable, including linkage errors, is treated as the optional OAID module
            // being absent.
            return try {
                Class.forName("io.elbevia.sdk.oaid.WTOaidUtils")
                true
            } catch (e: Throwable) {
                SdkLogger.getInstance()
                    .info("ElbeVia-oaid sdk is not available, error= $e")
                false
            }
        }
    }


    fun checkOaidSdk(): Boolean = isOaidSdkAvailable()

    suspend fun fetchOaid() {
        val config = storage.initialConfig
        // oaidReady is set even when reading is disabled, which marks the step as finished while
        // cachedOaidInfo stays unchanged.
        if (config?.oaidEnabled != true) {
            logger.debug("Reading OAID is not enabled")
            oaidReady = true
            return
        }
        val info: AdIdInfo? = withContext(Dispatchers.IO) {
            val oaidFetcher = OaidInfoFetcher(
                owner = this@OaidCollector
            )
            oaidFetcher.fetch()
        }
        info?.let {
            val newOaid = it.adId
            val oldOaid = storage.getOaidInfo()?.adId
            if (newOaid != oldOaid) {
                storage.putPrefValue(PreferenceKey.OLD_OAID_INFO, storage.getOaidInfo())
            }
            storage.putPrefValue(PreferenceKey.OAID_INFO, info)
        }
        cachedOaidInfo = storage.getOaidInfo()
        oaidReady = true
    }
}
