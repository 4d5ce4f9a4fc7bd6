/*
 * Plugs into the OAID library's logging hook and relays each entry to WTLogger. The library's
 * numeric priority is mapped to a WTLogLevel.
 */
package io.elbevia.sdk.core.internal

import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.oaid.utils.CustomLogger
import io.elbevia.sdk.oaid.utils.LogLevel

/**
 * Forwards log output of the OAID library to the SDK logger.
 */
class LoggerAdapter : CustomLogger() {
    override fun log(level: LogLevel, message: String, throwable: Throwable?) {
        WTLogger.instance.log(WTLogLevel.fromPriority(level.priority), message = message, throwable = throwable)
    }
}
