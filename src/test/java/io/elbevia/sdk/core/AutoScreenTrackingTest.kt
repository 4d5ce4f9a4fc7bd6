/*
 * Robolectric tests that drive activities, fragments, dialogs, a Navigation graph and a ViewPager2
 * through their lifecycles, then check the screen records that SdkTestHost collects on its
 * "screens" endpoint. Each test starts the SDK with a WTScreenAutoTrackingConfig through start().
 * It then triggers a screen and waits with screens(n) before the next step, so the recorded order
 * is fixed. sentNames ends each test: after waiting it sleeps a second and reads again, so an
 * extra or repeated screen makes the list longer and fails the equality assert. tearDown closes
 * the host after every test.
 */
package io.elbevia.sdk.core

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import io.elbevia.sdk.core.internal.NavigationState
import io.elbevia.sdk.core.internal.ViewPagerScreenTracker
import io.elbevia.sdk.core.internal.WTLogger
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.models.WTParam
import io.elbevia.sdk.core.resources.WTLoggerOutput
import io.elbevia.sdk.core.screen.WTNavigationTracker
import io.elbevia.sdk.core.screen.WTNoTrack
import io.elbevia.sdk.core.screen.WTScreenAutoTrackingConfig
import io.elbevia.sdk.core.screen.WTScreenDataProvider
import io.elbevia.sdk.core.screen.WTScreenName
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A navigation destination: its class's simple name is the screen name when it has no label. */
class NavDetailsFragment : AutoScreenTrackingTest.ViewFragment()

/**
 * Robolectric gives these activities and fragments real lifecycles on the main looper, and idle()
 * drains that looper.
 */
@RunWith(RobolectricTestRunner::class)
class AutoScreenTrackingTest {
    // App screens built in code, as a host app declares them.
    class HostActivity : FragmentActivity()
    class PlainActivity : Activity()
    class LaterActivity : Activity()
    /**
     * The annotation's name replaces the class name, and its displayName arrives as
     * screen_display_name, as the first test asserts.
     */
    @WTScreenName("Checkout", displayName = "Checkout page") class CheckoutActivity : Activity()
    /**
     * Expected never to be sent, although it is resumed in
     * activityNamingAndExclusionsAndStopUnregisters.
     */
    @WTNoTrack class NoTrackActivity : Activity()
    /**
     * Skipped only in the test that puts its class name into excludedScreens.
     */
    class ExcludedActivity : Activity()
    /**
     * The provider supplies all three values, so the sent record is expected to be "Basket" with
     * display name "Your basket" and params {items=3.0}.
     */
    open class BasketActivity : Activity(), WTScreenDataProvider {
        override fun provideScreenName() = "Basket"
        override fun provideScreenDisplayName() = "Your basket"
        override fun provideScreenParams() = mapOf("items" to WTParam(3.0))
    }
    /**
     * Both the annotation and the inherited provider apply here. The test expects the name
     * "Offers" from the annotation, a null display name, and the provider's params {items=3.0}.
     */
    @WTScreenName("Offers") class OffersActivity : BasketActivity()

    /**
     * Returns a real view. HeadlessFragment has no view, and no screen is expected for it.
     */
    open class ViewFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(requireContext())
    }
    class HomeFragment : ViewFragment()
    class HeadlessFragment : Fragment()
    @WTNoTrack class NoTrackFragment : ViewFragment()
    class ExcludedFragment : ViewFragment()
    /**
     * Excluded through excludePackages. Its class name with "AdFragment" removed ends in
     * "$Vendor", a prefix that matches this class but not ReportFragment.
     */
    class VendorAdFragment : ViewFragment()
    class ReportFragment : ViewFragment()
    @WTScreenName("Promo") class PromoFragment : ViewFragment()
    class ProfileFragment : ViewFragment(), WTScreenDataProvider {
        override fun provideScreenName() = "Profile"
        override fun provideScreenDisplayName() = "Profile page"
        override fun provideScreenParams() = mapOf("tab" to WTParam("posts"))
    }
    /**
     * A DialogFragment with a view. It is sent with screen_type "dialog" unless autoTrackDialogs
     * is false.
     */
    class SettingsDialog : DialogFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(requireContext())
    }

    /**
     * Three pages, so position 2 can be selected. ViewPager2 requires every page to fill it, hence
     * MATCH_PARENT on each page view.
     */
    class PagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 3
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            FrameLayout(parent.context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    private val host = SdkTestHost()

    @After
    fun tearDown() = host.close()

    /**
     * Keeps the host's base config but swaps in the screen-tracking config under test.
     */
    private fun start(config: WTScreenAutoTrackingConfig = WTScreenAutoTrackingConfig()) =
        ElbeVia.initialize(host.app, host.config().apply { screenTrackingConfig = config })

    /**
     * Unwraps each recorded request to its body's "screen" map.
     */
    private fun screens(count: Int) = host.awaitRecords("screens", count).map { (it["body"] as Map<*, *>)["screen"] as Map<*, *> }

    /** Waits for [count] screens, lets anything unexpected arrive, and returns every screen name sent. */
    private fun sentNames(count: Int): List<Any?> {
        // This first wait makes sure the expected screens have arrived before the pause.
        screens(count)
        Thread.sleep(1_000)
        return screens(count).map { it["screen_name"] }
    }

    /**
     * Used where no screen is expected, so there is no record to wait on.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start and resume, which is what triggers an
     * activity screen.
     */
    private fun <T : Activity> resume(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /**
     * commitNow makes the fragment reach its lifecycle state before the next line runs.
     */
    private fun FragmentActivity.add(fragment: Fragment) =
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

    @Test
    fun resumedActivitiesAreSentAsAutomaticPagesOnce() {
        start()
        resume(PlainActivity::class.java)
        screens(1)
        // Recreating CheckoutActivity must not send it again, so exactly two names are expected.
        Robolectric.buildActivity(CheckoutActivity::class.java).setup().recreate()

        assertEquals(listOf("PlainActivity", "Checkout"), sentNames(2))
        // Numbers come back as Double from the recorded body, so screen_count 2 is written as 2.0.
        assertEquals(mapOf("screen_name" to "Checkout", "screen_type" to "page", "screen_count" to 2.0, "screen_auto_tracked" to true,
            "last_screen_name" to "PlainActivity", "screen_display_name" to "Checkout page", "screen_trigger" to "activity"), screens(2)[1])
    }

    @Test
    fun activityIsSentAgainOnReturnFromTheBackgroundButNotWhenRotated() {
        // A zero deduplication window keeps the second PlainActivity from being suppressed by
        // time, so only the kind of transition decides.
        start(WTScreenAutoTrackingConfig(deduplicationWindowMs = 0))
        val controller = Robolectric.buildActivity(PlainActivity::class.java).setup()
        screens(1)
        // Going through stop and back to resume counts as a return from the background and sends
        // the screen again.
        controller.pause().stop()
        controller.start().resume()
        screens(2)
        // A configuration-change recreate is expected to send nothing.
        controller.recreate()

        assertEquals(listOf("PlainActivity", "PlainActivity"), sentNames(2))
    }

    @Test
    fun resumedFragmentsAreSentAsPagesAndDialogs() = fragmentsAndDialogs(WTScreenAutoTrackingConfig(), listOf("HostActivity"))

    @Test
    fun fragmentsAreSentWhileActivitiesAreNotTracked() =
        fragmentsAndDialogs(WTScreenAutoTrackingConfig(autoTrackActivities = false), emptyList())

    /**
     * activityScreens is the activity name expected before the fragment screens. It is empty when
     * activities are not tracked, and then no wait happens before adding the fragment.
     */
    private fun fragmentsAndDialogs(config: WTScreenAutoTrackingConfig, activityScreens: List<String>) {
        start(config)
        val activity = resume(HostActivity::class.java)
        val first = activityScreens.size
        if (first > 0) screens(first)
        activity.add(HomeFragment())
        screens(first + 1)
        SettingsDialog().show(activity.supportFragmentManager, "settings")

        assertEquals(activityScreens + listOf("HomeFragment", "SettingsDialog"), sentNames(first + 2))
        // Drops the activity screen so that only the fragment and dialog records are destructured.
        val (home, dialog) = screens(first + 2).drop(first)
        assertEquals(listOf("page", "fragment", true), listOf(home["screen_type"], home["screen_trigger"], home["screen_auto_tracked"]))
        assertEquals(listOf("dialog", "fragment", true), listOf(dialog["screen_type"], dialog["screen_trigger"], dialog["screen_auto_tracked"]))
    }

    @Test
    fun navigationDestinationsAreSentWhileTrackerIsAttached() {
        start()
        val activity = resume(HostActivity::class.java)
        screens(1)
        val navHost = NavHostFragment()
        activity.add(navHost)
        val nav = navHost.navController
        val tracker = WTNavigationTracker()
        // Attached before the graph is set, so the start destination "home" is reported.
        tracker.attach(nav)
        nav.graph = nav.createGraph(startDestination = "home") {
            // The label "Home" becomes the screen name and display name. NavDetailsFragment has no
            // label, so its simple class name is sent.
            fragment<HomeFragment>("home") { label = "Home" }
            fragment<NavDetailsFragment>("details")
        }
        screens(2)
        nav.navigate("details")
        screens(3)
        // The navigation state reports an active screen while the tracker is attached. detach
        // clears it, and the later navigate to "home" adds no fourth screen.
        assertTrue(NavigationState.isScreenActive())

        tracker.detach(nav)
        assertFalse(NavigationState.isScreenActive())
        nav.navigate("home")

        assertEquals(listOf("HostActivity", "Home", "NavDetailsFragment"), sentNames(3))
        val (home, details) = screens(3).drop(1)
        // Navigation screens carry their route in screen_params.
        assertEquals(listOf("page", "navigation", true, "Home", mapOf("route" to "home")),
            listOf(home["screen_type"], home["screen_trigger"], home["screen_auto_tracked"], home["screen_display_name"], home["screen_params"]))
        assertEquals(mapOf("route" to "details"), details["screen_params"])
    }

    @Test
    fun viewPagerSelectionsAreSentAsPages() {
        start()
        val activity = resume(HostActivity::class.java)
        screens(1)
        val pager = ViewPager2(activity).apply { adapter = PagesAdapter() }
        activity.setContentView(pager)
        // The three lambdas derive name, display name and params from the page position. For
        // position 2 they give "Tab2", "Tab title 2" and {position=2.0}.
        pager.registerOnPageChangeCallback(ViewPagerScreenTracker({ p: Any? -> "Tab$p" }, { p: Any? -> "Tab title $p" },
            { p: Any? -> mapOf("position" to WTParam((p as Int).toDouble())) }))
        // Only this selection is expected; the list of exactly two names rules out a screen for
        // page 0.
        pager.currentItem = 2

        assertEquals(listOf("HostActivity", "Tab2"), sentNames(2))
        assertEquals(mapOf("screen_name" to "Tab2", "screen_type" to "page", "screen_count" to 2.0, "screen_auto_tracked" to true,
            "last_screen_name" to "HostActivity", "screen_display_name" to "Tab title 2", "screen_trigger" to "viewpager",
            "screen_params" to mapOf("position" to 2.0)), screens(2)[1])
    }

    @Test
    fun activityNamingAndExclusionsAndStopUnregisters() {
        // ExcludedActivity is excluded by class name. The zero window means suppression of the
        // second PlainActivity cannot come from timing.
        start(WTScreenAutoTrackingConfig(excludedScreens = setOf(ExcludedActivity::class.java.name), deduplicationWindowMs = 0))
        resume(PlainActivity::class.java)
        screens(1)
        resume(ExcludedActivity::class.java)
        // The assert expects nothing between PlainActivity and Basket, which covers the excluded
        // activity, this repeat of PlainActivity and the @WTNoTrack activity.
        resume(PlainActivity::class.java)
        resume(NoTrackActivity::class.java)
        resume(BasketActivity::class.java)
        screens(2)
        resume(OffersActivity::class.java)
        screens(3)
        // After destroy, and once the looper has run, resuming LaterActivity must send nothing.
        ElbeVia.destroy()
        idle()
        resume(LaterActivity::class.java)

        assertEquals(listOf("PlainActivity", "Basket", "Offers"), sentNames(3))
        val (basket, offers) = screens(3).drop(1)
        assertEquals(listOf("Your basket", mapOf("items" to 3.0)), listOf(basket["screen_display_name"], basket["screen_params"]))
        assertEquals(listOf(null, mapOf("items" to 3.0)), listOf(offers["screen_display_name"], offers["screen_params"]))
    }

    @Test
    fun fragmentNamingAndExclusionsAndNavHostWarning() {
        // Collects only WARNING messages that mention NavHostFragment, so other log lines do not
        // affect the count.
        val warnings = mutableListOf<String>()
        val capture = object : WTLoggerOutput {
            override fun log(level: WTLogLevel, tag: String, message: String, throwable: Throwable?) {
                if (level == WTLogLevel.WARNING && "NavHostFragment" in message) warnings += message
            }
        }
        // Dialogs are off, so SettingsDialog is not sent. The "androidx." prefix excludes library
        // fragments such as NavHostFragment.
        start(WTScreenAutoTrackingConfig(autoTrackDialogs = false, excludedScreens = setOf(ExcludedFragment::class.java.name),
            excludePackages = setOf("androidx.", VendorAdFragment::class.java.name.removeSuffix("AdFragment")), deduplicationWindowMs = 0))
        ElbeVia.addLoggerOutput(capture)
        val activity = resume(HostActivity::class.java)
        screens(1)
        // None of these five is in the expected names.
        listOf(HeadlessFragment(), NoTrackFragment(), ExcludedFragment(), VendorAdFragment(), ReportFragment()).forEach { activity.add(it) }
        SettingsDialog().show(activity.supportFragmentManager, "settings")
        idle()
        activity.add(ProfileFragment())
        screens(2)
        activity.add(PromoFragment())
        screens(3)
        // This NavHostFragment gets no WTNavigationTracker. Its destinations are not expected as
        // screens, and exactly one NavHostFragment warning is expected.
        val navHost = NavHostFragment()
        activity.add(navHost)
        val nav = navHost.navController
        nav.graph = nav.createGraph(startDestination = "home") { fragment<HomeFragment>("home"); fragment<NavDetailsFragment>("details") }
        idle()
        nav.navigate("details")
        idle()

        assertEquals(listOf("HostActivity", "Profile", "Promo"), sentNames(3))
        assertEquals(listOf("Profile page", mapOf("tab" to "posts")), screens(3)[1].let { listOf(it["screen_display_name"], it["screen_params"]) })
        assertEquals(1, warnings.size)
        // The logger is a shared instance, so the capture is removed to keep it out of later
        // tests.
        WTLogger.getInstance().outputs.remove(capture)
    }
}
