/*
 * Reads the OAID through the optional plugin and wraps it in an AdIdInfo with its source, tracking
 * flag and attempt count. It returns null when the plugin check fails or the plugin yields no
 * info. It also returns null when any Throwable is raised, which is logged through the owner.
 */
package io.elbevia.sdk.core.internal

import io.elbevia.sdk.oaid.WTOaidInfo
import io.elbevia.sdk.oaid.WTOaidUtils

internal class OaidInfoFetcher(private val owner: OaidCollector) {
    suspend fun fetch(): AdIdInfo? {
        try {
            if (!owner.checkOaidSdk()) {
                WTLogger.getInstance().warn("ElbeVia OAID Plugin is not available")
                return null
            }

            val oaidInfo: WTOaidInfo? = WTOaidUtils.getOaidInfo(owner.context, LoggerAdapter())

            if (oaidInfo != null) {
                val oaId = oaidInfo.oaid

                // An all-zero OAID means the identifier is not available
                val clonedOAId =
                    if (oaId == null || oaId == "00000000-0000-0000-0000-000000000000") null
                    else oaId

                val source = oaidInfo.src
                val trackingEnabled = oaidInfo.trackingEnabled
                val attempt = oaidInfo.attempt
                // The identifier may be null while the source, tracking flag and attempt are still
                // reported.
                return AdIdInfo(
                    clonedOAId,
                    source,
                    trackingEnabled,
                    attempt
                )
            }
            return null
        } catch (e: Throwable) {
            owner.logger.error("Failed to get OA Advertising Info: $e", throwable = e)
        }

        return null
    }
}
