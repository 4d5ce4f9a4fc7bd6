/*
 * Tests how deep links reach three places: the listener set in initialize(), the server's
 * click_matches and deferred_lookups endpoints, and the stored preferences. calls records every
 * listener call as the intent and its deferred flag. Tests that shorten retry timings replace the
 * shared QueueConfig.defaults, so tearDown restores a fresh QueueConfig before closing the host.
 * The deferred tests simulate a new process with SdkTestHost.resetSdk() over the same preferences,
 * to check that a lookup happens once per install.
 */
package io.elbevia.sdk.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.elbevia.sdk.core.internal.SdkInitializer
import io.elbevia.sdk.core.internal.PreferenceKey
import io.elbevia.sdk.core.internal.PreferenceStore
import io.elbevia.sdk.core.internal.QueueConfig
import io.elbevia.sdk.core.internal.RequestManager
import io.elbevia.sdk.core.internal.RetryPolicy
import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.models.WTInitialConfig
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StandInServer

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    /**
     * A var, because the deferred-link test replaces it with a host whose server returns a
     * deferred link.
     */
    private var host = SdkTestHost()
    private val calls = mutableListOf<Pair<Intent, Boolean>>()

    @After
    fun tearDown() {
        QueueConfig.defaults = QueueConfig()
        host.close()
    }

    private fun initialize(config: WTInitialConfig = host.config()) {
        ElbeVia.initialize(host.app, config)
        // Registered after initialize, so each test sees every link delivered from then on.
        ElbeVia.setOnDeeplinkListener { intent, deferred -> calls += intent to deferred }
    }

    /**
     * setup() resumes the activity with the intent, which is how a link is opened.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(Activity::class.java, intent).setup()

    private fun clickMatches() = host.records("click_matches").map { (it["body"] as Map<*, *>)["deeplink"] }

    @Test
    fun clickDeepLinkReachesListenerAndServer() {
        initialize()
        // The heartbeat is launched only at the end of the start sequence, so the link is opened
        // after start has completed.
        host.awaitRecords("heartbeats")
        val link = "https://example.test/p?items=4,5&wt_click_id=abc"

        open(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

        host.waitUntil(what = "listener call") { calls.isNotEmpty() }
        assertEquals(link, calls.single().first.data.toString())
        // false marks a direct link, not a deferred one.
        assertFalse(calls.single().second)
        val body = host.awaitRecords("click_matches").single()["body"] as Map<*, *>
        assertEquals(link, body["deeplink"])
        // The click match must carry the same wise_id as the session record.
        assertEquals((host.records("sessions").first()["body"] as Map<*, *>)["wise_id"], body["wise_id"])
        assertEquals(link, ElbeVia.getLastDeeplink())
        // After a successful match the store of unmatched links is empty.
        assertTrue(PreferenceStore.getInstance(host.app).unmatchedDeeplinks.isEmpty())
        // An event flushes the stored links again: nothing is left to send, whole or in pieces.
        ElbeVia.trackEvent(WTEvent.defaultEvent("after_link"))
        host.awaitRecords("events")
        Thread.sleep(500)
        assertEquals(listOf(link), clickMatches())
    }

    @Test
    fun linkOpenedBeforeStartIsSentAtStartOthersAndRepeatsAreIgnored() {
        initialize()
        val link = "https://example.test/launch?wt_click_id=first"
        // Opened before start has sent anything; the link is expected to be sent once tracking
        // starts.
        val controller = open(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Pausing and resuming the same activity must not deliver the link again.
        controller.pause().resume()
        // A link without wt_click_id, and then an ACTION_MAIN intent, are both expected to be
        // ignored.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/plain?x=1")))
        open(Intent(Intent.ACTION_MAIN, Uri.parse("https://example.test/main?wt_click_id=main")))

        host.awaitRecords("click_matches")
        host.awaitRecords("heartbeats")
        Thread.sleep(1_000)
        host.waitUntil { true }
        assertEquals(listOf(link), clickMatches())
        // A single listener call, not deferred.
        assertEquals(listOf(false), calls.map { it.second })
        assertEquals(link, ElbeVia.getLastDeeplink())
    }

    @Test
    fun deferredDeepLinkReachesListenerOncePerInstall() {
        host.close()
        val deferred = "https://example.test/promo?campaign=spring"
        // The server of this host answers the deferred lookup with a link.
        host = SdkTestHost(StandInServer.Settings().recordFile(null).deferredLink(deferred))
        initialize()

        host.waitUntil(what = "deferred listener call") { calls.isNotEmpty() }
        assertEquals(deferred, calls.single().first.data.toString())
        // true marks the deferred delivery.
        assertTrue(calls.single().second)
        assertEquals(deferred, ElbeVia.getDeferredDeeplink())

        // Same install, new process: the lookup is not asked again.
        SdkTestHost.resetSdk()
        initialize()
        // Waits for the second process's config request so the lookup count is read after the
        // restart.
        host.awaitRecords("config", 2)
        host.waitUntil(what = "second initialize") { ElbeVia.isInitialized }
        // Still one lookup and one listener call: the handled flag survives the restart.
        assertEquals(1, host.records("deferred_lookups").size)
        assertEquals(1, calls.size)
    }

    @Test
    fun deferredDeepLinkIsLookedUpOnceTheBackgroundAuthenticationSucceeds() {
        initialize()
        host.awaitRecords("attributions")
        // Same install, new process, no stored token; the server is busy for the first requests.
        SdkTestHost.resetSdk()
        val store = PreferenceStore.getInstance(host.app)
        // Clearing the token and the handled flag makes both authentication and the lookup due
        // again.
        store.setAuthToken(null)
        store.preferences.edit().remove(PreferenceKey.DEFERRED_LINK_HANDLED.key).commit()
        val deferred = "https://example.test/promo?campaign=late"
        // Changes the server's answer while it keeps running.
        host.settings.deferredLink = deferred
        // Two authentication attempts, with a 100 ms backoff and a 500 ms retry interval, keep the
        // retry within the test's wait.
        QueueConfig.defaults = QueueConfig().apply {
            setField("authMaxAttempts", 2)
            setField("authBackoffStartMs", 100L)
            setField("authRetryIntervalMs", 500L)
        }
        host.server.failNext(3, 503) // the config request and both authentication attempts
        initialize()

        host.waitUntil(what = "deferred listener call") { calls.isNotEmpty() }
        // Exactly one call, flagged deferred, after authentication finally succeeds.
        assertEquals(listOf(deferred to true), calls.map { it.first.data.toString() to it.second })
    }

    @Test
    fun malformedDeferredLookupReplyIsRetriedAndTrackingStillStarts() {
        // The server's deferred lookup answers a result that is no lookup object.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // Requests to other paths pass through unchanged.
            if (chain.request().url.encodedPath != "/deferred_lookups") response
            else response.also { it.close() }.newBuilder().body("""{"message":"ok","result":"none"}""".toResponseBody()).build()
        }.build()
        // The intercepting client is handed to RequestManager.getInstance before initialize.
        RequestManager.getInstance(client, RetryPolicy())
        initialize()

        // A session record shows that tracking started despite the bad lookup reply.
        host.awaitRecords("sessions")
        // The handled flag stays false, so the lookup will be asked again, and the listener was
        // not called.
        assertFalse(PreferenceStore.getInstance(host.app).isDeferredLinkHandled)
        assertTrue(calls.isEmpty())
    }

    @Test
    fun noDeferredLinkCallsNothingAndFailuresRetryOrMarkHandled() {
        // The lookup runs even with automatic tracking off.
        initialize(host.config().apply { startTrackerAutomatically = false })
        host.awaitRecords("deferred_lookups")
        val store = PreferenceStore.getInstance(host.app)
        // An empty lookup still sets the handled flag, without a listener call.
        waitHandled(store)
        assertTrue(calls.isEmpty())

        QueueConfig.defaults = QueueConfig().apply {
            setField("deferredLookupBackoffStartMs", 100L)
            setField("deferredLookupMaxAttempts", 3)
        }
        // Calls the lookup directly and blocks until it returns.
        val lookup = { runBlocking { SdkInitializer.getInstance(host.app).lookupDeferredLink(1) } }

        // Retryable failures: retried after 100 then 200 ms, the third attempt succeeds.
        store.preferences.edit().remove(PreferenceKey.DEFERRED_LINK_HANDLED.key).commit()
        // Two 503s, then success. The backoff waits 100 ms and then 200 ms, so at least 300 ms
        // pass.
        host.server.failNext(2, 503)
        val start = System.currentTimeMillis()
        lookup()
        // Two lookups recorded in all: the startup one and this success. The failed attempts do
        // not add records.
        host.awaitRecords("deferred_lookups", 2)
        assertTrue(System.currentTimeMillis() - start >= 300)
        waitHandled(store)

        // Retryable failures up to the cap: gives up, not handled.
        store.preferences.edit().remove(PreferenceKey.DEFERRED_LINK_HANDLED.key).commit()
        // Three failures use all three attempts. It gives up, the flag stays false, and the record
        // count stays 2.
        host.server.failNext(3, 503)
        lookup()
        Thread.sleep(1_000)
        assertEquals(2, host.records("deferred_lookups").size)
        assertFalse(store.isDeferredLinkHandled)

        // A non-retryable failure marks it handled without a retry.
        host.server.failNext(1, 400)
        lookup()
        assertTrue(store.isDeferredLinkHandled)
        Thread.sleep(500)
        assertEquals(2, host.records("deferred_lookups").size)
        assertTrue(calls.isEmpty())
    }

    private fun waitHandled(store: PreferenceStore) = host.waitUntil(what = "deferred link handled") { store.isDeferredLinkHandled }

    /**
     * Sets a private field of QueueConfig by reflection so the tests can shorten its timings.
     */
    private fun QueueConfig.setField(name: String, value: Any) =
        QueueConfig::class.java.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
}
