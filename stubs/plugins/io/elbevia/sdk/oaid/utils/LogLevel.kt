/*
 * Stand-in for the maker's optional OAID plug-in (io.elbevia.sdk.oaid), which is served nowhere.
 * Written for this repository from the SDK's calls: the level passed to CustomLogger.log, whose
 * priority (android.util.Log's numbers) the SDK maps with WTLogLevel.fromPriority.
 */
package io.elbevia.sdk.oaid.utils

enum class LogLevel(val priority: Int) {
    DEBUG(3),
    WARNING(5),
}
