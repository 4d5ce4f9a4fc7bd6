/*
 * Maps log severity between enum constants, case-insensitive names and numeric priorities; any
 * unrecognised name or number falls back to INFO rather than failing.
 */
package io.elbevia.sdk.core.models

enum class WTLogLevel(val priority: Int) {
    DEBUG(3),
    INFO(4),
    WARNING(5),
    ERROR(6);

    companion object {
        fun fromString(level: String): WTLogLevel {
            return when (level.uppercase()) {
                "WARNING" -> WARNING
                "ERROR" -> ERROR
                "INFO" -> INFO
                "DEBUG" -> DEBUG
                else -> INFO
            }
        }

        /**
         * Inverse of the priority field: 5 yields WARNING, while 2 or 7 yield INFO.
         */
        fun fromPriority(level: Int): WTLogLevel {
            return when (level) {
                5 -> WARNING
                6 -> ERROR
                4 -> INFO
                3 -> DEBUG
                else -> INFO
            }
        }
    }
}
