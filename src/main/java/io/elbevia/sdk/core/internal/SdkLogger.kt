/*
 * Provides one process-wide logger whose level threshold and output list are shared by every
 * caller; the companion functions filter by level and then fan each message out to all outputs in
 * list order.
 */
package io.elbevia.sdk.core.internal

import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.resources.WTLoggerOutput

/** Names under which callers reach the shared logger. */
typealias WTLogger = SdkLogger
typealias WTLoggerProvider = SdkLogger

/**
 * A global logging utility class for the WT SDK.
 *
 * This class provides a centralized way to manage logging behavior
 * across all WT SDK components. It supports different log levels and multiple output
 * destinations.
 *
 * ## Key Features:
 * - **Multiple Log Levels**: Supports DEBUG, INFO, WARNING, and ERROR levels
 * - **Flexible Output**: Can output to multiple destinations simultaneously
 * - **Configurable Filtering**: Logs below the minimum level are ignored
 */
class SdkLogger {

    /**
     * The minimum log level to output.
     *
     * Logs with levels below this threshold will be ignored.
     *
     * @default LogDefaults.defaultLogLevel
     */
    var minLevel: WTLogLevel = LogDefaults.defaultLogLevel

    /**
     * The list of output destinations for log messages.
     *
     * Multiple destinations can be configured to receive the same log messages.
     *
     * @default [LogcatOutput]
     */
    val outputs: MutableList<WTLoggerOutput> = mutableListOf(LogcatOutput)

    fun debug(message: String, tag: String? = null, muted: Boolean = false) =
        Companion.debug(this, message, tag ?: "ElbeVia", muted)

    fun info(message: String) = Companion.info(this, message)

    fun warn(message: String, tag: String? = null, muted: Boolean = false) =
        Companion.warn(this, message, tag ?: "ElbeVia", muted)

    fun error(message: String, throwable: Throwable? = null, tag: String = "ElbeVia", error: Throwable? = throwable) =
        Companion.error(this, message, tag, error)

    fun log(level: WTLogLevel, tag: String = "ElbeVia", message: String, throwable: Throwable? = null) =
        Companion.log(this, level, tag, message, throwable)

    companion object {

        // Volatile lets the unlocked first read in getLogger see an instance published by another
        // thread.
        @JvmField
        @Volatile
        var instance: SdkLogger = SdkLogger()

        fun getInstance(): SdkLogger = getLogger()

        fun debug(msg: String, tag: String? = null, muted: Boolean = false) = getLogger().debug(msg, tag, muted)

        fun info(message: String) = getLogger().info(message)

        fun warn(message: String, tag: String? = null, muted: Boolean = false) = getLogger().warn(message, tag, muted)

        fun error(message: String, throwable: Throwable? = null) = getLogger().error(message, throwable)

        fun log(level: WTLogLevel, tag: String = "ElbeVia", message: String, throwable: Throwable? = null) =
            log(getLogger(), level, tag, message, throwable)

        /** Returns the shared logger, creating it on first use. */
        fun getLogger(): SdkLogger =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two loggers.
                instance ?: SdkLogger().also { instance = it }
            }

        /** Logs a debug message. */
        fun debug(logger: SdkLogger, message: String, tag: String = "ElbeVia", muted: Boolean = false) {
            log(logger, WTLogLevel.DEBUG, tag, message, muted = muted)
        }

        /** Logs an informational message. */
        fun info(logger: SdkLogger, message: String) {
            // Info messages always use the default tag and cannot be muted.
            log(logger, WTLogLevel.INFO, message = message)
        }

        /** Logs a warning message. */
        fun warn(logger: SdkLogger, message: String, tag: String = "ElbeVia", muted: Boolean = false) {
            log(logger, WTLogLevel.WARNING, tag, message, muted = muted)
        }

        /** Main logging method that routes to all configured outputs. */
        fun log(
            logger: SdkLogger,
            level: WTLogLevel,
            tag: String = "ElbeVia",
            message: String,
            throwable: Throwable? = null,
            muted: Boolean = false
        ) {
            // A muted call is dropped before the level check, whatever the threshold.
            if (muted) return
            // A message passes only if its priority is at least minLevel's, so raising minLevel
            // silences every lower level.
            if (level.priority < logger.minLevel.priority) return

            // Every output receives the same call; one that throws stops the remaining outputs and
            // the exception reaches the caller.
            logger.outputs.forEach { output ->
                output.log(level, tag, message, throwable)
            }

        }

        /** Logs an error message. */
        fun error(logger: SdkLogger, message: String, tag: String = "ElbeVia", throwable: Throwable? = null) {
            val level = WTLogLevel.ERROR

            // Unlike log, errors have no muted flag, so only the level threshold can suppress
            // them.
            if (level.priority < logger.minLevel.priority) return

            logger.outputs.forEach { output ->
                output.log(level, tag, message, throwable)
            }
        }
    }
}
