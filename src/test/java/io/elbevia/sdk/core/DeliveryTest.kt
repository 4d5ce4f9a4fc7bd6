/*
 * Tests delivery through RequestQueue and RequestManager. The cases cover backoff after refusals,
 * records that persist across a simulated process restart, expiring tokens, sending gated on a
 * stored token and ordered by timestamp, one kept record for clicks and for attributions, and
 * pruning of old or excess records. Some tests run the whole SDK against the host's server. Others
 * build a RequestQueue or RequestManager directly and call its internals, such as scheduleRetry,
 * dropExpired, runQueue and executeRequest, to check delays and errors exactly.
 */
package io.elbevia.sdk.core

import io.elbevia.sdk.core.internal.ApiResult
import io.elbevia.sdk.core.internal.ConnectionError
import io.elbevia.sdk.core.internal.DecodingError
import io.elbevia.sdk.core.internal.HttpError
import io.elbevia.sdk.core.internal.SdkError
import io.elbevia.sdk.core.internal.PreferenceKey
import io.elbevia.sdk.core.internal.PreferenceStore
import io.elbevia.sdk.core.internal.QueueConfig
import io.elbevia.sdk.core.internal.RequestManager
import io.elbevia.sdk.core.internal.RequestQueue
import io.elbevia.sdk.core.internal.RequestRecord
import io.elbevia.sdk.core.internal.RequestType
import io.elbevia.sdk.core.internal.RetryPolicy
import io.elbevia.sdk.core.internal.UnknownError
import io.elbevia.sdk.core.internal.stopCache
import io.elbevia.sdk.core.models.WTEvent
import java.io.IOException
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StandInServer

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    private var host = SdkTestHost()

    @After
    fun tearDown() = host.close()

    /**
     * Waits for every endpoint the start sequence posts to, so later counts exclude startup
     * traffic.
     */
    private fun start() {
        ElbeVia.initialize(host.app, host.config())
        for (endpoint in listOf("sdk_clicks", "sessions", "attributions", "package_infos", "heartbeats")) host.awaitRecords(endpoint)
    }

    /** Waits until the server has seen nothing new for half a second. */
    private fun settle() {
        var seen = -1
        host.waitUntil(what = "a quiet half second") {
            val now = host.server.records().size
            (now == seen).also { seen = now; if (!it) Thread.sleep(500) }
        }
    }

    private fun eventNames() = host.records("events").map { ((it["body"] as Map<*, *>)["event"] as Map<*, *>)["event_name"] }

    @Test
    fun eventRefusedWith503IsSentAgainAfterBackoff() {
        start()
        // Startup traffic must be finished before failNext, or the 503 could hit a startup
        // request.
        settle()
        host.server.failNext(1, 503)
        val tracked = System.currentTimeMillis()
        ElbeVia.trackEvent(WTEvent.defaultEvent("retried"))

        host.awaitRecords("events")
        val elapsed = System.currentTimeMillis() - tracked
        val base = QueueConfig.defaults.backoffBaseDefaultMs
        // The earliest allowed resend is base × (1 − jitter ratio). For example, a base of 1000 ms
        // and a ratio of 0.2 give 800 ms.
        assertTrue("resent after $elapsed ms", elapsed >= base * (1 - QueueConfig.defaults.backoffJitterRatio))
        Thread.sleep(1_000)
        // Sent exactly once despite the refusal.
        assertEquals(listOf("retried"), eventNames())
    }

    @Test
    fun eventQueuedWhileServerIsDownIsSentOnceByTheQueueOfTheNextProcess() {
        start()
        // The port is kept so the next process can reach the server at the same address.
        val port = host.server.port()
        host.server.stop()
        ElbeVia.trackEvent(WTEvent.defaultEvent("offline"))
        val queue = RequestQueue.instance!!
        // Attempt 1 stored means the first failed send was persisted.
        host.waitUntil(what = "a failed attempt stored") { queue.store.loadAll().any { it.endpoint == RequestType.EVENTS && it.attempt == 1 } }

        // The process ends: its queue stops. The next one starts over the same preferences.
        runBlocking { queue.stopCache() }
        SdkTestHost.resetSdk()
        // Restarts on the same port; the new queue loads the stored event and must send it once.
        host.server.start(port)
        ElbeVia.initialize(host.app, host.config())

        host.awaitRecords("events")
        Thread.sleep(1_000)
        assertEquals(listOf("offline"), eventNames())
    }

    @Test
    fun withTokensExpiringEveryFewRequestsEveryRequestArrivesOnce() {
        host.close()
        // The server makes tokens expire every two requests.
        host = SdkTestHost(StandInServer.Settings().recordFile(null).tokenExpiry(2))
        start()
        val names = (1..4).map { "event$it" }
        names.forEach { ElbeVia.trackEvent(WTEvent.defaultEvent(it)) }

        host.awaitRecords("events", names.size)
        Thread.sleep(1_000)
        // Sorted, because re-authentication can reorder sends.
        assertEquals(names, eventNames().sortedBy { "$it" })
        for (endpoint in listOf("sdk_clicks", "sessions", "attributions", "package_infos")) assertEquals(endpoint, 1, host.records(endpoint).size)
        // More than two auth calls show the token was renewed along the way.
        assertTrue(host.records("auth").size > 2)
    }

    @Test
    fun queueSendsOldestFirstOnlyWithATokenKeepsOneClickAndAttributionAndDropsOldOrExcessRecords() {
        start()
        settle()
        val queue = RequestQueue.instance!!
        val prefs = PreferenceStore.getInstance(host.app).preferences
        // Saved so the token can be restored after the no-token phase.
        val token = prefs.getString(PreferenceKey.AUTH_TOKEN.key, null)
        val config = QueueConfig.defaults
        val now = System.currentTimeMillis()
        fun event(name: String, timestamp: Long) =
            RequestRecord(RequestType.EVENTS, hashMapOf<String, Any>("event" to mapOf("event_name" to name))).copy(timestamp = timestamp)
        runBlocking {
            // Stops the queue, so nothing is sent while records are added without a token.
            queue.stopCache()
            prefs.edit().remove(PreferenceKey.AUTH_TOKEN.key).commit()
            // "second" is queued first but has the later timestamp. The expected order first,
            // second shows sending by timestamp.
            queue.queue(event("second", now - 500))
            queue.queue(event("first", now - 1_000))
            // Older than maxRecordAgeMs, so it is expected never to be sent.
            queue.queue(event("expired", now - config.maxRecordAgeMs - 1_000))
            // Two clicks and two attributions are queued, and the expected endpoints contain one
            // of each.
            repeat(2) { queue.queue(RequestRecord(RequestType.SDK_CLICKS, hashMapOf()).copy(timestamp = now - 200)) }
            repeat(2) { queue.queue(RequestRecord(RequestType.ATTRIBUTIONS, hashMapOf()).copy(timestamp = now - 100)) }
            queue.runQueue()
        }
        val before = host.server.records().size
        Thread.sleep(1_500)
        assertEquals("nothing is sent without a token", before, host.server.records().size)
        // Without a token no attempt is even counted.
        assertTrue("nor tried", queue.pending.values.all { it.attempt == 0 })

        prefs.edit().putString(PreferenceKey.AUTH_TOKEN.key, token).commit()
        // Two attribution records: the startup one plus the queued one.
        host.awaitRecords("attributions", 2)
        Thread.sleep(1_000)
        val queued = listOf("events", "sdk_clicks", "attributions")
        assertEquals(listOf("events", "events", "sdk_clicks", "attributions"),
            host.server.records().drop(before).map { it["endpoint"] }.filter { it in queued })
        assertEquals(listOf("first", "second"), eventNames())

        // Beyond maxRecords the oldest go.
        val full = RequestQueue(host.app)
        // maxRecords + 1 records with timestamps now + i; r0 is the oldest.
        val records = (0..config.maxRecords).map { event("r$it", now + it) }
        records.forEach { full.pending[it.id] = it }
        // Trimming keeps maxRecords records and removes the oldest, r0.
        full.dropExpired(now)
        assertEquals(config.maxRecords, full.pending.size)
        assertFalse(records[0].id in full.pending)
    }

    @Test
    fun failedSendIsRescheduledWithJitteredDoublingBackoffRetryAfterOrDeferredIntervalUnlessNotRetryable() {
        val queue = RequestQueue(host.app)
        val config = QueueConfig.defaults
        /** Schedules a retry of a record that failed [attempt] times before; returns its stored delay range. */
        fun retry(attempt: Int, error: SdkError): LongRange? {
            val record = RequestRecord(RequestType.EVENTS, hashMapOf()).copy(attempt = attempt)
            queue.pending[record.id] = record
            queue.store.save(record)
            val before = System.currentTimeMillis()
            queue.scheduleRetry(record, error)
            val after = System.currentTimeMillis()
            // When scheduleRetry gives up, the record leaves both the store and pending, and the
            // helper returns null.
            val stored = queue.store.loadAll().firstOrNull { it.id == record.id } ?: return null.also { assertNull(queue.pending[record.id]) }
            assertEquals(attempt + 1, stored.attempt)
            assertEquals(error.getDescription(), stored.lastError)
            // nextAttemptAt is compared with clock readings taken before and after, giving the
            // range that holds the true delay.
            return (stored.nextAttemptAt - after)..(stored.nextAttemptAt - before)
        }
        val base = config.backoffBaseDefaultMs
        val jitter = config.backoffJitterRatio
        // Attempt 0 gives factor 1 and attempt 2 gives factor 4: the delay is base × 2^attempt,
        // within ± jitter.
        for ((attempt, factor) in listOf(0 to 1, 2 to 4)) {
            val delays = (1..20).map { retry(attempt, HttpError("busy", 503, null))!! }
            delays.forEach { assertTrue("$it", it.last >= base * factor * (1 - jitter) && it.first <= base * factor * (1 + jitter)) }
            // Over 20 samples, at least one delay falls below the factor and one above it.
            assertTrue("jitter on both sides", delays.any { it.last < base * factor } && delays.any { it.first > base * factor })
        }
        // A Retry-After of 120000 ms replaces the backoff.
        assertTrue(120_000L in retry(0, HttpError("slow down", 429, 120_000L))!!)
        // After maxAttemptsBeforeDeferred − 1 failures, the next delay is the fixed deferred
        // interval.
        assertTrue(config.deferredRetryIntervalMs in retry(config.maxAttemptsBeforeDeferred - 1, HttpError("busy", 503, null))!!)

        // Server errors, timeouts, 401, connection and decoding errors are retried. 404, 400 and
        // UnknownError are dropped.
        val retryable = listOf(HttpError("e", 500, null), HttpError("e", 408, null), HttpError("e", 401, null), ConnectionError("refused"), DecodingError("bad"))
        retryable.forEach { assertTrue("$it", retry(0, it) != null) }
        listOf(HttpError("e", 404, null), HttpError("e", 400, null), UnknownError("bad url")).forEach { assertNull("$it", retry(0, it)) }
    }

    @Test
    fun requestManagerSharesOneTokenRefreshBetweenConcurrent401sFailsOnFailedRefreshAndRetriesThrownErrors(): Unit = runBlocking {
        var token = "old"
        val refreshes = AtomicInteger()
        val sent = Collections.synchronizedList(mutableListOf<String?>())
        // The 100 ms sleep keeps both requests in flight at once. Only "Bearer new" gets a 200.
        var answer: (Interceptor.Chain) -> Response = { chain ->
            val auth = chain.request().header("Authorization")
            sent += auth
            Thread.sleep(100)
            reply(chain, if (auth == "Bearer new") 200 else 401)
        }
        val client = OkHttpClient.Builder().addInterceptor { answer(it) }.build()
        val manager = RequestManager(client, RetryPolicy()).apply {
            tokenProvider = { token }
            tokenRefresher = { delay(100); refreshes.incrementAndGet(); token = "new"; true }
        }
        suspend fun post() = manager.executeRequest("http://127.0.0.1/", "/events", mapOf("k" to "v"))

        // Both posts get 401 with the old token, share one refresh, and are each resent once with
        // "Bearer new".
        val results = (1..2).map { async(Dispatchers.IO) { post() } }.awaitAll()
        assertTrue(results.all { it is ApiResult.Success })
        assertEquals(1, refreshes.get())
        assertEquals(2, sent.count { it == "Bearer new" })

        token = "old"
        // With a failing refresh, the 401 is returned as the failure.
        manager.tokenRefresher = { false }
        assertEquals(401, ((post() as ApiResult.Failure).error as HttpError).errorStatusCode)

        // Retry-After: 120 seconds becomes retryAfterMs 120000.
        answer = { chain -> reply(chain, 503).newBuilder().header("Retry-After", "120").build() }
        assertEquals(120_000L, ((post() as ApiResult.Failure).error as HttpError).retryAfterMs)

        val calls = mutableListOf<Long>()
        // A thrown IOException becomes ConnectionError after policy.maxRetries tries, spaced at
        // least retryInterval apart.
        answer = { calls += System.currentTimeMillis(); throw IOException("connection refused") }
        assertTrue((post() as ApiResult.Failure).error is ConnectionError)
        val policy = RetryPolicy()
        assertEquals(policy.maxRetries, calls.size)
        calls.zipWithNext { a, b -> assertTrue(b - a >= policy.retryInterval) }
    }

    /**
     * A minimal response with the given status and a small JSON body.
     */
    private fun reply(chain: Interceptor.Chain, code: Int) = Response.Builder().request(chain.request())
        .protocol(Protocol.HTTP_1_1).code(code).message("")
        .body("""{"message":"ok"}""".toResponseBody()).build()
}
