/*
 * Builds a ScreenInfo snapshot from the context's resource configuration, display metrics, system
 * settings and default display. collectScreenInfo reads raw values directly and hands each derived
 * field to a small helper that maps it to a label or bucket. Each helper returns null or a fixed
 * default when the value is unknown. No state is kept between calls.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * Provides information about the device screen.
 */
object ScreenInfoProvider {

    /**
     * Collects all relevant screen information from the given context.
     */
    fun collectScreenInfo(context: Context): ScreenInfo {
        val config = context.resources.configuration
        val metrics = context.resources.displayMetrics

        // Dp sizes divide pixels by the density scale; for example, 1080 px at density 2.75 gives
        // about 392.7 dp.
        return ScreenInfo(
            widthDp = metrics.widthPixels / metrics.density,
            heightDp = metrics.heightPixels / metrics.density,
            widthPx = metrics.widthPixels,
            heightPx = metrics.heightPixels,
            dpi = metrics.densityDpi,
            density = density(metrics),
            screenSizeCategory = screenSizeCategory(config),
            screenFormat = screenFormat(config),
            uiMode = config.uiMode.toString(),
            uiStyle = uiStyle(config.uiMode),
            fontScaleCategory = fontScaleCategory(config.fontScale),
            softwareDimming = softwareDimming(context),
            screenAlwaysOn = screenAlwaysOn(context),
            refreshRate = refreshRate(context),
            orientation = config.orientation
        )
    }

    private fun density(metrics: DisplayMetrics): String? {
        return when (metrics.densityDpi) {
            // A density of zero dpi gives null; for example, 160 dpi falls in 140..200 and maps to
            // medium, and 240 maps to high.
            0 -> null
            in Int.MIN_VALUE..139 -> "low"
            in 140..200 -> "medium"
            else -> "high"
        }
    }

    private fun screenSizeCategory(config: Configuration): String? {
        return when (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            else -> null
        }
    }

    private fun screenFormat(config: Configuration): String? {
        return when (config.screenLayout and Configuration.SCREENLAYOUT_LONG_MASK) {
            Configuration.SCREENLAYOUT_LONG_NO -> "normal"
            Configuration.SCREENLAYOUT_LONG_YES -> "long"
            else -> null
        }
    }

    private fun uiStyle(uiMode: Int): String {
        return when {
            // Only the night-yes bit is tested, so both night-undefined and night-no give light.
            uiMode and Configuration.UI_MODE_NIGHT_YES != 0 -> "dark"
            else -> "light"
        }
    }

    private fun fontScaleCategory(fontScale: Float): Int {
        return when {
            // Thresholds are inclusive upper bounds: for example, 1.0 gives 3, 1.3 gives 5, and
            // anything above 1.8 gives 0.
            fontScale <= 0.7 -> 1
            fontScale <= 0.9 -> 2
            fontScale <= 1.1 -> 3
            fontScale <= 1.2 -> 4
            fontScale <= 1.4 -> 5
            fontScale <= 1.6 -> 6
            fontScale <= 1.8 -> 7
            else -> 0
        }
    }

    private fun softwareDimming(context: Context): Boolean {
        return try {
            // Reads the brightness mode; a missing setting counts as no automatic dimming.
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) ==
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        } catch (e: SettingNotFoundException) {
            false
        }
    }

    private fun screenAlwaysOn(context: Context): Boolean {
        return try {
            // True only when the screen-off timeout equals Int.MAX_VALUE; a missing setting gives
            // false.
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT) ==
                    Int.MAX_VALUE
        } catch (e: SettingNotFoundException) {
            false
        }
    }

    private fun refreshRate(context: Context): Float {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            ?: return 60.0f  // Default when there is no display

        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                // From API 30 the highest rate among the supported modes is reported rather than
                // the current rate, which is used only when the display lists no modes.
                display.supportedModes.maxOfOrNull { it.refreshRate } ?: display.refreshRate
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> display.refreshRate
            else -> 60.0f  // Fallback for older devices
        }
    }
}
