/*
 * Bridges the referrer module's CustomLogger to WTLogger, mapping each LogLevel by its numeric
 * priority into WTLogLevel and passing message and throwable through.
 */
package io.elbevia.sdk.core.internal

import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.referrer.utils.CustomLogger
import io.elbevia.sdk.referrer.utils.LogLevel

internal class ReferrerLogger : CustomLogger() {
    override fun log(level: LogLevel, message: String, e: Throwable?) {
        WTLogger.log(
            level = WTLogLevel.fromPriority(level.priority),
            message = message,
            throwable = e
        )
    }

}
