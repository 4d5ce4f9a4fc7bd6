/*
 * Stand-in for the maker's optional OAID plug-in (io.elbevia.sdk.oaid), which is served nowhere.
 * Written for this repository from the SDK's calls: the logging hook that the SDK's
 * internal/LoggerAdapter.kt extends and hands to WTOaidUtils.
 */
package io.elbevia.sdk.oaid.utils

abstract class CustomLogger {
    abstract fun log(level: LogLevel, message: String, throwable: Throwable?)
}
