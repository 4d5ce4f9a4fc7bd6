/*
 * Sends screens through ElbeVia.trackScreen and checks what reaches the screens endpoint. It
 * covers the payload fields, the running screen_count and last_screen_name, and which screens are
 * dropped. Numbers come back as Double from the recorded JSON, so counts are compared as 1.0, 2.0
 * and so on.
 */
package io.elbevia.sdk.core

import io.elbevia.sdk.core.models.WTParam
import io.elbevia.sdk.core.models.WTScreen
import io.elbevia.sdk.core.models.WTScreenType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val host = SdkTestHost()

    @After
    fun tearDown() = host.close()

    /**
     * Waits for at least count records and returns all of them, so it also reads back without
     * waiting once they are there.
     */
    private fun screensSent(count: Int) = host.awaitRecords("screens", count).map { (it["body"] as Map<*, *>)["screen"] as Map<*, *> }

    @Test
    fun screensReachServerWithCountAndLastScreenInvalidOneIsDropped() {
        ElbeVia.initialize(host.app, host.config())
        host.awaitRecords("sessions")

        ElbeVia.trackScreen(WTScreen("Home", WTScreenType.PAGE, "Home page", "tab_click", mapOf("tab" to WTParam("main"))))
        screensSent(1)
        // An empty display name, with no trigger and no params, leaves those keys out of the
        // payload.
        ElbeVia.trackScreen(WTScreen("Cart", WTScreenType.DIALOG, displayName = ""))
        // A parameter value like this causes the screen to be rejected and not sent at all.
        ElbeVia.trackScreen(WTScreen("Bad", params = mapOf("k" to WTParam("1 OR 1=1"))))
        val screens = screensSent(2)
        Thread.sleep(1_000)

        // Still two after a second: the rejected screen was neither sent nor counted, as the later
        // counts show.
        assertEquals(2, host.records("screens").size)
        assertEquals(mapOf("screen_name" to "Home", "screen_type" to "page", "screen_count" to 1.0, "screen_auto_tracked" to false,
            "screen_display_name" to "Home page", "screen_trigger" to "tab_click", "screen_params" to mapOf("tab" to "main")), screens[0])
        assertEquals(mapOf("screen_name" to "Cart", "screen_type" to "dialog", "screen_count" to 2.0, "screen_auto_tracked" to false,
            "last_screen_name" to "Home"), screens[1])

        // Tracked back to back, each screen carries its own count and the screen counted before it.
        listOf("OrderList", "FilterSheet", "PromoDialog").forEach { ElbeVia.trackScreen(WTScreen(it)) }
        // Records can arrive out of order, so the Cart record and the three new ones are sorted by
        // count: Cart is 2, then 3, 4 and 5.
        val burst = screensSent(5).drop(1).sortedBy { it["screen_count"] as Double }
        assertEquals(listOf(2.0, 3.0, 4.0, 5.0), burst.map { it["screen_count"] })
        // Each screen's last_screen_name is the name of the screen whose count is one lower.
        assertEquals(burst.dropLast(1).map { it["screen_name"] }, burst.drop(1).map { it["last_screen_name"] })
    }

    @Test
    fun sameScreenWithinDebounceWindowIsDroppedAnotherIsSent() {
        ElbeVia.initialize(host.app, host.config())
        host.awaitRecords("sessions")

        ElbeVia.trackScreen(WTScreen("Feed"))
        // The same name repeated at once falls within the debounce window and is dropped.
        ElbeVia.trackScreen(WTScreen("Feed"))
        screensSent(1)
        ElbeVia.trackScreen(WTScreen("Profile"))
        screensSent(2)
        Thread.sleep(1_000)

        assertEquals(listOf("Feed", "Profile"), screensSent(2).map { it["screen_name"] })
    }
}
