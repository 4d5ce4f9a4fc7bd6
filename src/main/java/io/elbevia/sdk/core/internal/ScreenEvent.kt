/*
 * Builds a screen view payload by adding a nested screen map to the base event fields. The map is
 * filled from the WTScreen, the stored screen count and the last stored screen. Optional keys are
 * set only when their values exist, and withScreen makes a new event that shares context and
 * storage.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import io.elbevia.sdk.core.models.WTScreen

/**
 * Screen view event.
 *
 * Adds a "screen" section to the base event fields. [screen] must be set
 * before the fields are collected.
 */
internal class ScreenEvent(
    context: Context,
    val screen: WTScreen?,
    private val storage: PreferenceStore,
) : BaseEvent(context, storage) {

    override suspend fun collectFields(includeSensors: Boolean): HashMap<String, Any?> {
        assert(screen != null)
        // This throws when screen is null even if assertions are off, and it smart-casts screen so
        // later reads need no null checks.
        screen!!
        val data = collectAllFields(includeSensors)
        val s = screen

        val screenDict = HashMap<String, Any?>()
        screenDict["screen_name"] = s.name
        screenDict["screen_type"] = s.type.sName
        screenDict["screen_count"] = storage.screenCount
        screenDict["screen_auto_tracked"] = s.isAuto

        storage.getLastScreen()?.let { last ->
            screenDict["last_screen_name"] = last.name
        }
        // An empty display name is treated like a missing one and leaves the key out.
        s.displayName?.takeIf { it.isNotEmpty() }?.let {
            screenDict["screen_display_name"] = it
        }
        s.trigger?.let { screenDict["screen_trigger"] = it }
        s.params?.let { params ->
            screenDict["screen_params"] = params.mapValues { it.value.valueItem }
        }

        data["screen"] = screenDict
        return data
    }

    /** Returns a copy of this event with the given [screen]. */
    fun withScreen(screen: WTScreen): ScreenEvent =
        ScreenEvent(context, screen, storage)
}
