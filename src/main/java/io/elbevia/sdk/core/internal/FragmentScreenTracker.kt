/*
 * Reports resumed fragments as screen views when automatic fragment tracking is on. Each fragment
 * first passes a chain of early exits: tracking disabled, a pending track on the shared callbacks,
 * no view, the opt-out annotation, excluded class names, the internal blocklist or excluded
 * package prefixes. A fragment under a NavHostFragment goes to callbacks.checkNavHostFragment
 * instead. Otherwise the name and display name come from a WTScreenName annotation first, then
 * WTScreenDataProvider, then the class name, and the resulting WTScreen is marked automatic and
 * sent to ElbeVia.trackScreen.
 */
package io.elbevia.sdk.core.internal

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.elbevia.sdk.core.ElbeVia
import io.elbevia.sdk.core.models.WTScreen
import io.elbevia.sdk.core.models.WTScreenType
import io.elbevia.sdk.core.screen.WTNoTrack
import io.elbevia.sdk.core.screen.WTScreenAutoTrackingConfig
import io.elbevia.sdk.core.screen.WTScreenDataProvider
import io.elbevia.sdk.core.screen.WTScreenName

internal class FragmentScreenTracker(
  private val callbacks: ScreenTrackingCallbacks,
) : FragmentManager.FragmentLifecycleCallbacks() {

  override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) {
    if (!callbacks.config.enabled || !callbacks.config.autoTrackFragments) return
    if (callbacks.pendingTrack) return
    if (fragment.view == null) return

    val clsName = fragment.javaClass.name
    val simpleName = fragment.javaClass.simpleName

    if (fragment.javaClass.isAnnotationPresent(WTNoTrack::class.java)) return
    if (clsName in callbacks.config.excludedScreens) return
    if (simpleName in WTScreenAutoTrackingConfig.INTERNAL_FRAGMENT_BLOCKLIST) return
    for (prefix in callbacks.config.excludePackages) {
      if (clsName.startsWith(prefix)) return
    }

    // Walks every ancestor, not just the direct parent, matching NavHostFragment by simple name
    // only.
    val current = generateSequence({ fragment.parentFragment }) { it.parentFragment }.firstOrNull { it.javaClass.simpleName == "NavHostFragment" }
    if (current != null) {
      callbacks.checkNavHostFragment(fragment)
      return
    }

    var screenClass = fragment.javaClass.getAnnotation(WTScreenName::class.java)?.value ?: when (fragment) {
      is WTScreenDataProvider -> fragment.provideScreenName()
      else -> fragment.javaClass.simpleName
    }
    val display = fragment.javaClass.getAnnotation(WTScreenName::class.java)?.displayName ?: when (fragment) {
      is WTScreenDataProvider -> fragment.provideScreenDisplayName()
      else -> null
    }

    // The bottom-sheet class is looked up by name; when the Material library is absent,
    // Class.forName throws and only the dialog and page cases remain.
    val type = try {
      when {
        Class.forName("com.google.android.material.bottomsheet.BottomSheetDialogFragment")
          .isAssignableFrom(fragment.javaClass) -> WTScreenType.BOTTOM_SHEET

        fragment is DialogFragment -> WTScreenType.DIALOG
        else -> WTScreenType.PAGE
      }
    }catch (e: ClassNotFoundException){
      when {
        fragment is DialogFragment -> WTScreenType.DIALOG
        else -> WTScreenType.PAGE
      }
    }

    if (!callbacks.config.autoTrackDialogs && (type == WTScreenType.DIALOG || type == WTScreenType.BOTTOM_SHEET)) return

    val params = if (fragment is WTScreenDataProvider) fragment.provideScreenParams() else null

    val wtScreen = WTScreen(
      name = screenClass,
      type = type,
      displayName = display,
      trigger = "fragment",
      params = params,
    )
    wtScreen.isAuto = true
    ElbeVia.trackScreen(wtScreen)
  }
}
