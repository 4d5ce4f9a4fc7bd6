/*
 * Models an app store as either a fixed singleton or a free-form custom name. fromString maps
 * exact string values back to the singletons and turns everything else into Custom.
 */
package io.elbevia.sdk.core.models

/**
 * Represents a store name with support for constants and custom values.
 */
sealed class WTStoreName {
    abstract val value: String

    /**
     * Predefined store names as constants
     */
    data object PlayStore : WTStoreName() {
        override val value: String = "playstore"
    }

    data object CafeBazaar : WTStoreName() {
        override val value: String = "cafebazaar"
    }

    data object Myket : WTStoreName() {
        override val value: String = "myket"
    }

    data object Other : WTStoreName() {
        override val value: String = "other"
    }

    /**
     * Custom store name
     * @param name - The custom store name.
     */
    data class Custom(val name: String) : WTStoreName() {
        /**
         * Only value is trimmed and name keeps its spaces, so Custom(" x ").value is "x".
         */
        override val value: String = name.trim()
    }

    companion object {
        /**
         * Get WTStoreName from string value
         * @param value - The string value of the store name
         * @return WTStoreName instance (constant or custom)
         */
        fun fromString(value: String): WTStoreName {
            // Matching is exact and case-sensitive on the untrimmed input, so "PlayStore" or "
            // myket" become Custom rather than a constant.
            return when (value) {
                PlayStore.value -> PlayStore
                CafeBazaar.value -> CafeBazaar
                Myket.value -> Myket
                Other.value -> Other
                else -> Custom(value)
            }
        }
    }
}
