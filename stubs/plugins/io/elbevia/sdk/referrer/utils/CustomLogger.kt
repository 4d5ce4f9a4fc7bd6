/*
 * Stand-in for the maker's optional referrer plug-in (io.elbevia.sdk.referrer), which is served
 * nowhere. Written for this repository from the SDK's calls: the logging hook that the SDK's
 * internal/SdkLogger.2.kt extends and hands to WTInstallReferrer.
 */
package io.elbevia.sdk.referrer.utils

abstract class CustomLogger {
    abstract fun log(level: LogLevel, message: String, e: Throwable?)
}
