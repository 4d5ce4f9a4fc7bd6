/*
 * Checks when FCM tokens set through ElbeVia.setFCMToken reach the push_tokens endpoint. It also
 * checks that a notification payload carrying the SDK's key is recognised and answered with a
 * single heartbeat. A repeated token must not be sent twice, whether it is repeated after start or
 * was queued before start. The sleeps give a wrong extra request time to arrive.
 */
package io.elbevia.sdk.core

import io.elbevia.sdk.core.internal.StringDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    private val host = SdkTestHost()

    @After
    fun tearDown() = host.close()

    private fun tokensSent() = host.records("push_tokens").map { (it["body"] as Map<*, *>)["push_token"] }

    @Test
    fun tokenSetBeforeAndAfterStartAreSentSameTokenIsNot() {
        ElbeVia.initialize(host.app, host.config())
        // Set right after initialize, before the start sequence has finished.
        ElbeVia.setFCMToken("token-before")
        host.awaitRecords("push_tokens")
        host.awaitRecords("heartbeats")

        ElbeVia.setFCMToken("token-after")
        host.awaitRecords("push_tokens", 2)
        // Equal to the last token sent, so nothing more goes out.
        ElbeVia.setFCMToken("token-after")
        Thread.sleep(1_000)

        assertEquals(listOf("token-before", "token-after"), tokensSent())
    }

    @Test
    fun pendingTokenEqualToStoredOneIsSkippedAtStart() {
        ElbeVia.initialize(host.app, host.config().apply { startTrackerAutomatically = false })
        ElbeVia.setFCMToken("token-a")
        host.awaitRecords("deferred_lookups")
        // Authenticated now: sent (stored) at once, while the first call still waits in the pending tokens.
        ElbeVia.setFCMToken("token-a")

        // The token pending from before start equals the one already stored, so start sends
        // nothing for it.
        ElbeVia.startTracking()
        host.awaitRecords("push_tokens")
        host.awaitRecords("heartbeats")
        Thread.sleep(1_000)

        assertEquals(listOf("token-a"), tokensSent())
    }

    @Test
    fun notificationPayloadWithSdkKeySendsNotificationHeartbeat() {
        val key = StringDecoder.decode("LTMpPy4oOzkxBTI/OyguOD87LgU0NS4zPDM5Oy4zNTQ=")
        // Before initialize, even a payload with the key is not recognised.
        assertFalse(ElbeVia.isElbeViaNotificationPayload(mapOf(key to "1")))

        ElbeVia.initialize(host.app, host.config())
        host.awaitRecords("heartbeats")

        assertTrue(ElbeVia.isElbeViaNotificationPayload(mapOf(key to "1", "title" to "Hi")))
        // Without the key the payload is not the SDK's, and it causes no heartbeat.
        assertFalse(ElbeVia.isElbeViaNotificationPayload(mapOf("title" to "Hi")))

        host.waitUntil(what = "notification heartbeat") { triggers().contains("notification") }
        Thread.sleep(1_000)
        // Only the recognised payload triggered a notification heartbeat.
        assertEquals(1, triggers().count { it == "notification" })
    }

    private fun triggers() = host.records("heartbeats").map { (it["body"] as Map<*, *>)["trigger"] }
}
