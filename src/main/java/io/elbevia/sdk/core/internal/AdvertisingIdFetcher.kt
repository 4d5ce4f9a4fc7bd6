/*
 * Reads the Google Play advertising ID through the supplied provider and wraps it in AdIdInfo,
 * returning null on any failure.
 */
package io.elbevia.sdk.core.internal

import com.google.android.gms.ads.identifier.AdvertisingIdClient

internal class AdvertisingIdFetcher(
    private val provider: AdIdentifierManager
) {
    fun fetch(): AdIdInfo? {
        return try {
            // bail out early if service is not available
            if (!provider.isAdvertisingAvailable()) {
                SdkLogger.getInstance().warn("Advertising Identifier is not available")
                return null
            }
            val info = AdvertisingIdClient.getAdvertisingIdInfo(provider.context)
            // An all-zero ID is replaced by null, while the tracking flag is still reported.
            val advertisingID = info.id.takeUnless { it == "00000000-0000-0000-0000-000000000000" }
            val trackingEnabled = !info.isLimitAdTrackingEnabled

            AdIdInfo(
                advertisingID,
                "service",
                trackingEnabled,
                0
            )
        } catch (e: Throwable) {
            // Any Throwable, such as a Play services error, is logged and turned into a null
            // result.
            provider.logger.error("Failed to get Advertising Info: $e", throwable = e)
            null
        }
    }
    
}
