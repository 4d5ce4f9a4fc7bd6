/*
 * Holds Gson-mapped settings for automatic screen tracking. They include a master switch, switches
 * for activities, fragments and dialogs, excluded screen names and package prefixes, and a
 * deduplication window in milliseconds. Every field has a default, so the class can be built with
 * no arguments.
 */
package io.elbevia.sdk.core.screen

import com.google.gson.annotations.SerializedName

data class WTScreenAutoTrackingConfig(
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("auto_track_activities") val autoTrackActivities: Boolean = true,
    @SerializedName("auto_track_fragments") val autoTrackFragments: Boolean = true,
    @SerializedName("auto_track_dialogs") val autoTrackDialogs: Boolean = true,
    @SerializedName("excluded_screens") val excludedScreens: Set<String> = emptySet(),
    @SerializedName("excluded_packages") val excludePackages: Set<String> = DEFAULT_EXCLUDED_PACKAGES,
    @SerializedName("deduplication_window_ms") val deduplicationWindowMs: Long = 500L
) {
    companion object {
        /**
         * Each entry ends with a dot, which marks it as a package prefix rather than a full name.
         */
        private val DEFAULT_EXCLUDED_PACKAGES = setOf(
            "androidx.",
            "com.google.",
            "android.",
            "com.android."
        )

        /**
         * Unlike the package set, these are simple class names, and the set is public so other
         * code can read it.
         */
        val INTERNAL_FRAGMENT_BLOCKLIST = setOf(
            "SupportRequestManagerFragment",
            "ReportFragment",
            "NavHostFragment",
            "SupportMapFragment",
            "SupportStreetViewPanoramaFragment"
        )
    }
}
