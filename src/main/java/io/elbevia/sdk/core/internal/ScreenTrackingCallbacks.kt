/*
 * Auto-tracks screens from Application activity callbacks: each resumed Activity becomes a PAGE
 * WTScreen sent through ElbeVia.trackScreen, and each FragmentActivity gets the shared
 * FragmentScreenTracker when fragment tracking is configured and available. Back-to-back resumes
 * of the same Activity class are tracked once, unless the app came back from the background in
 * between. It also warns once per Activity class when a
 * NavHostFragment appears with no WTNavigationTracker active. All state is plain, unsynchronized
 * fields updated from these callbacks.
 */
package io.elbevia.sdk.core.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import io.elbevia.sdk.core.ElbeVia
import io.elbevia.sdk.core.models.WTScreen
import io.elbevia.sdk.core.models.WTScreenType
import io.elbevia.sdk.core.screen.WTNavigationTracker
import io.elbevia.sdk.core.screen.WTNoTrack
import io.elbevia.sdk.core.screen.WTScreenAutoTrackingConfig
import io.elbevia.sdk.core.screen.WTScreenDataProvider
import io.elbevia.sdk.core.screen.WTScreenName

internal class ScreenTrackingCallbacks(val config: WTScreenAutoTrackingConfig) :
    Application.ActivityLifecycleCallbacks {

    /**
     * Class name of the last tracked Activity; excluded ones never replace it, so A, then excluded
     * B, then A again tracks A once.
     */
    var lastActivityName: String? = null
    var pendingTrack = false
    /**
     * Started but not yet stopped Activities; 0 means none is visible.
     */
    var startedCount = 0
    /** Whether the last paused Activity was being recreated for a configuration change. */
    private var configurationChanging = false

    // Lazy initialization for optional androidx.fragment dependency
    private val fragmentTrackingEnabled: Boolean by lazy {
        isFragmentSupportAvailable()
    }

    /**
     * One tracker instance serves every FragmentActivity.
     */
    private val fragmentCallbacks: FragmentScreenTracker by lazy {
        FragmentScreenTracker(this)
    }

    /** True when androidx.fragment is on the class path at run time. */
    private fun isFragmentSupportAvailable(): Boolean = try {
        Class.forName("androidx.fragment.app.FragmentActivity")
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    // Per-Activity dedup of NavHostFragment warnings within this session.
    private val navHostWarnedActivities = LinkedHashSet<String>()

    /**
     * Skips when a tracker is active, the fragment has no Activity, or this class was already
     * warned, since LinkedHashSet.add returns false on duplicates.
     */
    fun checkNavHostFragment(fragment: Fragment) {
        // A tracker is attached; no warning needed.
        if (NavigationState.isScreenActive()) return

        val activity = fragment.activity ?: return
        val activityName = activity.javaClass.name
        if (!navHostWarnedActivities.add(activityName)) return

        WTLogger.warn(
            "NavHostFragment detected in $activityName but no WTNavigationTracker " +
            "is attached. Fragments inside NavHostFragment will NOT be auto-tracked. " +
            "Attach a WTNavigationTracker to the NavController to track navigation destinations. "
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!config.enabled) return

        if (config.autoTrackFragments && fragmentTrackingEnabled) {
            try {
                if (activity is FragmentActivity) {
                    // Passing true also covers fragments nested in child fragment managers.
                    activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
                        fragmentCallbacks,
                        true
                    )
                }
            } catch (e: NoClassDefFoundError) {
                // Thrown when androidx.fragment classes are absent at runtime; this Activity then
                // gets no fragment tracking.
                WTLogger.debug("Fragment support not available, skipping fragment tracking")
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        // A start from the background marks the next resume as a return; a recreation for a
        // configuration change does not.
        if (startedCount == 1) pendingTrack = !configurationChanging
    }

    override fun onActivityResumed(activity: Activity) {
        val returning = pendingTrack
        // Cleared on every resume, also when activities are not tracked, so fragments that resume
        // after it are tracked.
        pendingTrack = false
        if (!config.enabled || !config.autoTrackActivities) return

        val activityName = activity.javaClass.name
        // Same class as the last tracked one, such as after rotation recreates it, so no new event
        // is sent; a return from the background is sent again.
        if (activityName == lastActivityName && !returning) {
            return
        }

        if (activity.javaClass.isAnnotationPresent(WTNoTrack::class.java)) return
        // excludedScreens is compared against the fully qualified class name.
        if (activityName in config.excludedScreens) return

        val annotation = activity.javaClass.getAnnotation(WTScreenName::class.java)
        // The annotation wins over WTScreenDataProvider; an unannotated com.app.HomeActivity
        // becomes HomeActivity.
        val screenName = when {
            annotation != null -> annotation.value
            activity is WTScreenDataProvider -> activity.provideScreenName()
            else -> activity.javaClass.simpleName
        }

        val displayName = when {
            annotation != null -> annotation.displayName
            activity is WTScreenDataProvider -> activity.provideScreenDisplayName()
            else -> null
        }

        // Provider params apply even when a WTScreenName annotation supplies the names.
        val params = if (activity is WTScreenDataProvider) {
            activity.provideScreenParams()
        } else {
            null
        }

        val screenEntry = WTScreen(
            name = screenName,
            type = WTScreenType.PAGE,
            displayName = displayName,
            trigger = "activity",
            params = params,
        )
        screenEntry.isAuto = true
        ElbeVia.trackScreen(screenEntry)

        // Reached only if trackScreen returns, so a throw leaves this class eligible on its next
        // resume.
        lastActivityName = activityName
    }

    override fun onActivityPaused(activity: Activity) {
        // Don't reset lastActivityName on pause — it's only replaced when a
        // different Activity resumes.
        configurationChanging = activity.isChangingConfigurations
    }

    override fun onActivityStopped(activity: Activity) {
        // Pairs with onActivityStarted; once back at 0, the next start sets pendingTrack again.
        startedCount--
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
