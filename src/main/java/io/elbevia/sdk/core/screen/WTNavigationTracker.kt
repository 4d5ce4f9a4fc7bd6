/*
 * Turns NavController destination changes into automatic page-screen events passed to
 * ElbeVia.trackScreen. One shared listener is added on attach and removed on detach, while an
 * instance flag and a companion counter track how many trackers are attached across instances.
 * Screen names come from the label, then the fragment class's simple name, then the route, and
 * finally the destination id.
 */
package io.elbevia.sdk.core.screen

import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.FragmentNavigator
import io.elbevia.sdk.core.ElbeVia
import io.elbevia.sdk.core.models.WTParam
import io.elbevia.sdk.core.models.WTScreen
import io.elbevia.sdk.core.models.WTScreenType
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger

class WTNavigationTracker {
    companion object {
        /**
         * Counts attached trackers across all instances, and each instance adds at most one while
         * its flag is set.
         */
        @JvmField
        internal val attachedCount = AtomicInteger(0)
    }

    private var attached = false

    private val destinationListener =
        NavController.OnDestinationChangedListener { _, destination, _ ->
            val screenName = resolveScreenName(destination)

            // The destination route, when present, is sent as a screen parameter
            val params = LinkedHashMap<String, WTParam>()
            destination.route?.let { params["route"] = WTParam(it) }

            // The label may be null, and an empty params map is sent as null.
            val screen = WTScreen(
                screenName,
                WTScreenType.PAGE,
                destination.label?.toString(),
                "navigation",
                if (params.isEmpty()) null else params
            ).apply {
                this.isAuto = true
            }

            ElbeVia.trackScreen(screen)
        }

    fun attach(navController: NavController) {
        navController.addOnDestinationChangedListener(destinationListener)
        // The flag stops repeated attach calls, even on other controllers, from counting this
        // instance twice.
        if (!attached) {
            attached = true
            attachedCount.incrementAndGet()
        }
    }

    fun detach(navController: NavController) {
        navController.removeOnDestinationChangedListener(destinationListener)
        if (attached) {
            attached = false
            attachedCount.decrementAndGet()
        }
    }

    private fun resolveScreenName(destination: NavDestination): String {
        return when {
            destination.label != null -> destination.label.toString()
            destination is FragmentNavigator.Destination -> {
                val className = destination.className
                // For example, com.app.ui.HomeFragment becomes HomeFragment.
                className.substringAfterLast('.')
            }
            destination.route != null -> destination.route!!
            else -> "destination_${destination.id}"
        }
    }
}
