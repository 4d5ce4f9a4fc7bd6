/*
 * Writes SDK log messages to Android Logcat, mapping each WTLogLevel to the matching Log call
 * (DEBUG to Log.d through ERROR to Log.e) with the caller's tag and message.
 */
package io.elbevia.sdk.core.internal

import android.util.Log
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.resources.WTLoggerOutput

internal object LogcatOutput : WTLoggerOutput {
    override fun log(
        level: WTLogLevel,
        tag: String,
        message: String,
        throwable: Throwable?
    ) {
        when (level) {
            WTLogLevel.DEBUG -> Log.d(tag, message)
            WTLogLevel.INFO -> Log.i(tag, message)
            WTLogLevel.WARNING -> Log.w(tag, message)
            WTLogLevel.ERROR -> Log.e(tag, message)
        }
    }
}
