package io.elbevia.sdk.core.internal

/**
 * Data class to hold screen/display metrics and configuration details.
 */
data class ScreenInfo(
    val widthDp: Float,            // Screen width in dp
    val heightDp: Float,           // Screen height in dp
    val widthPx: Int,              // Screen width in px
    val heightPx: Int,             // Screen height in px
    val dpi: Int,                  // Screen density in DPI
    val density: String?,          // Screen density category
    val screenSizeCategory: String?, // Screen size bucket (small, normal, large, xlarge)
    val screenFormat: String?,       // Screen format (normal, long)
    val uiMode: String,            // UI mode string
    val uiStyle: String,           // UI style (dark/light)
    val fontScaleCategory: Int,    // Font scale category (0-7)
    val softwareDimming: Boolean,  // Whether automatic brightness is enabled
    val screenAlwaysOn: Boolean,   // Whether the screen off timeout is set to the maximum
    val refreshRate: Float,        // Screen refresh rate in Hz
    val orientation: Int           // Screen orientation mode
)
