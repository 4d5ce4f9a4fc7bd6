/*
 * Sink receiving each log entry: level, tag, message, optional throwable.
 */
package io.elbevia.sdk.core.resources

import io.elbevia.sdk.core.models.WTLogLevel

interface WTLoggerOutput {
    fun log(level: WTLogLevel, tag: String, message: String, throwable: Throwable?)
}
