/*
 * Drives the SDK against the test server held by SdkTestHost and reads back the decoded bodies
 * recorded for each endpoint. Each tracking test initializes, waits for the start's sessions
 * request where it needs to, tracks events and compares the recorded event objects with expected
 * maps. Counts and other numbers are compared as doubles, which is how the recorded bodies hold
 * them. The last test calls validate directly, with no server traffic, to pin which names, keys
 * and values are accepted or rejected.
 */
package io.elbevia.sdk.core

import io.elbevia.sdk.core.models.RevenueCurrency
import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.models.WTParam
import io.elbevia.sdk.core.models.WTScreen
import io.elbevia.sdk.core.utils.utils.WTParametersValidationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val host = SdkTestHost()

    @After
    fun tearDown() = host.close()

    /**
     * Waits until count events requests are recorded, then unwraps each body down to its event
     * object; callers use only the first entries they need.
     */
    private fun eventsSent(count: Int) = host.awaitRecords("events", count).map { (it["body"] as Map<*, *>)["event"] as Map<*, *> }

    @Test
    fun defaultEventsReachServerWithParamsAndRisingCountInvalidOneIsDropped() {
        ElbeVia.initialize(host.app, host.config())
        // Events are tracked only after the start has reached the server with its session request.
        host.awaitRecords("sessions")

        ElbeVia.trackEvent(WTEvent.defaultEvent("signup", mapOf("plan" to WTParam("pro"), "seats" to WTParam(3.0), "trial" to WTParam(true))))
        eventsSent(1)
        // An empty event name fails validation, so this event is dropped and login below gets
        // count 2, not 3.
        ElbeVia.trackEvent(WTEvent.defaultEvent("", mapOf("plan" to WTParam("pro"))))
        ElbeVia.trackEvent(WTEvent.defaultEvent("login"))
        val events = eventsSent(2)
        // The pause gives a dropped event time to arrive late; the size check then shows that it
        // never did.
        Thread.sleep(1_000)

        assertEquals(2, host.records("events").size)
        assertEquals(mapOf("event_name" to "signup", "event_count" to 1.0, "event_type" to "default",
            "event_params" to mapOf("plan" to "pro", "seats" to 3.0, "trial" to true)), events[0])
        assertEquals(mapOf("event_name" to "login", "event_count" to 2.0, "event_type" to "default"), events[1])
        val body = host.records("events")[1]["body"] as Map<*, *>
        assertEquals(host.settings.appToken, body["app_token"])

        // Tracked back to back, each event still carries its own count.
        listOf("burst_a", "tip_added", "burst_c").forEach { ElbeVia.trackEvent(WTEvent.defaultEvent(it)) }
        // Compared as a set because the three requests may be recorded in any order; their counts
        // continue from 3 after the two earlier events.
        assertEquals(setOf(3.0, 4.0, 5.0), eventsSent(5).drop(2).map { it["event_count"] }.toSet())
    }

    @Test
    fun revenueEventCarriesAmountAndCurrency() {
        ElbeVia.initialize(host.app, host.config())
        host.awaitRecords("sessions")

        ElbeVia.trackEvent(WTEvent.revenueEvent("purchase", RevenueCurrency.EUR, 9.99, mapOf("sku" to WTParam("A-1"))))

        // A revenue event carries the amount and currency code beside the usual fields, and its
        // own count starts at 1.
        assertEquals(mapOf("event_name" to "purchase", "event_count" to 1.0, "event_type" to "revenue",
            "event_params" to mapOf("sku" to "A-1"), "revenue" to 9.99, "currency" to "EUR"), eventsSent(1)[0])
    }

    @Test
    fun eventAndScreenTrackedBeforeStartWaitAndAreSentOnceOnStart() {
        // Nothing is awaited between initialize and the two tracking calls, so both happen before
        // the start has finished.
        ElbeVia.initialize(host.app, host.config())
        ElbeVia.trackEvent(WTEvent.defaultEvent("app_open"))
        ElbeVia.trackScreen(WTScreen("Splash"))

        host.awaitRecords("events")
        host.awaitRecords("screens")
        // Waiting for heartbeats as well lets the start sequence run to its end, so a second send
        // of the waiting event or screen would be caught by the counts below.
        host.awaitRecords("heartbeats")
        Thread.sleep(1_000)

        assertEquals(listOf("app_open"), eventsSent(1).map { it["event_name"] })
        assertEquals(1, host.records("screens").size)
    }

    @Test
    fun validationRules() {
        // Builds a string of n letters to probe each limit at its edge and one past it: 50 for
        // event names and keys, 100 for values, 150 for screen names.
        val long = { n: Int -> "a".repeat(n) }
        // Values that only resemble SQL, or that contain a plus or a percent sign, must still
        // pass.
        val valid = listOf(long(50) to "x", "k" to long(100), "query" to "select a", "plan" to "a+b", "discount" to "50% off")
        for ((key, value) in valid) WTEvent.defaultEvent(long(50), mapOf(key to WTParam(value))).validate()
        WTScreen(long(150), params = mapOf("k" to WTParam(1.0))).validate()

        // Each case breaks one rule: name or key length, an empty or reserved key, value length,
        // SQL or script text, URL-encoded script text, or SQL in a revenue event's name.
        val invalidEvents = listOf(
            WTEvent.defaultEvent(long(51)),
            WTEvent.defaultEvent("x", mapOf("" to WTParam("v"))),
            WTEvent.defaultEvent("x", mapOf(long(51) to WTParam("v"))),
            WTEvent.defaultEvent("x", mapOf("no_parameters" to WTParam("v"))),
            WTEvent.defaultEvent("x", mapOf("k" to WTParam(long(101)))),
            WTEvent.defaultEvent("x", mapOf("k" to WTParam("SELECT name FROM users"))),
            WTEvent.defaultEvent("x", mapOf("k" to WTParam("<script>alert(1)</script>"))),
            WTEvent.defaultEvent("x", mapOf("k" to WTParam("javascript%253Aalert(1)"))),
            // The encoded pattern is still checked when another escape in the text is malformed.
            WTEvent.defaultEvent("x", mapOf("k" to WTParam("%73elect name %66rom list at 50%"))),
            WTEvent.revenueEvent("x'; DROP TABLE users", RevenueCurrency.USD, 1.0),
        )
        // The event name is the assertion message, so a failure shows which case was accepted.
        for (event in invalidEvents) assertThrows(event.name, WTParametersValidationException::class.java) { event.validate() }
        // Screens follow the same rules: an empty name, a 151-character name and the reserved
        // no_parameters key are all refused.
        for (screen in listOf(WTScreen(""), WTScreen(long(151)), WTScreen("s", params = mapOf("no_parameters" to WTParam(true))))) {
            assertThrows(WTParametersValidationException::class.java) { screen.validate() }
        }
    }
}
