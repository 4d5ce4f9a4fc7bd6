/*
 * The SDK's delivery queue. Every queued record is written to the RequestStore at once and kept in
 * the pending map by id. While the queue runs, one worker sends due records oldest first, at most
 * maxConcurrency at a time, each in its own RecordSender. A record is deleted once it is
 * sent or fails for good, and a retryable failure is scheduled again with jittered exponential
 * backoff. Nothing is sent while no auth token is stored. The mutex guards pending, inFlight and
 * the running flag; the start, stop and enqueue steps live in RefreshCacheCoroutine,
 * StopCacheCoroutine and RecordEnqueuer.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Persistent request queue shared by the SDK; [instance] holds the one built with the
 * application context.
 */
internal class RequestQueue(context: Context) {
    private val storage: PreferenceStore = PreferenceStore.getInstance(context)

    /** The persisted copy of the queue, built on first use. */
    val store: RequestStore by lazy(StorageFactory(storage))

    /** Guards [pending], [inFlight] and [isRunning] across enqueue, send and stop. */
    val mutex = Mutex()

    /** Queued records by id, loaded from [store] on start. */
    val pending: MutableMap<String, RequestRecord> = ConcurrentHashMap()

    /** Ids of the records being sent. */
    val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The send job of each record in flight, by id. */
    val jobs: MutableMap<String, Job> = ConcurrentHashMap()

    /** Wakes the worker; conflated, so signals sent while it is busy fold into one. */
    val wakeChannel = Channel<Unit>(Channel.CONFLATED)

    /** The coroutine running [runFlush], if any. */
    @Volatile
    var worker: Job? = null

    /** Set by refreshCache and cleared by stopCache. */
    @Volatile
    var isRunning: Boolean = false

    val running: Boolean get() = isRunning

    companion object {
        @Volatile
        var instance: RequestQueue? = null
    }

    /** Queues [record]: stored at once, then sent when due. */
    suspend fun queue(record: RequestRecord) = RecordEnqueuer(this, record).run()

    /** Starts the queue: reloads the store and makes sure a worker runs. */
    suspend fun runQueue() = refreshCache()

    /** True when a record of [type] is queued. Called under [mutex]. */
    fun hasRequestsOf(type: RequestType): Boolean = pending.values.any { it.endpoint == type }

    /**
     * Deletes records older than maxRecordAgeMs at [now] and the oldest records beyond
     * maxRecords. Called under [mutex].
     */
    fun dropExpired(now: Long) {
        val config = QueueConfig.defaults
        val sorted = pending.values.sortedWith(AscendingRecordComparator())
        val excess = sorted.size - config.maxRecords
        val dropped = sorted.filterIndexed { index, record ->
            index < excess || now - record.timestamp > config.maxRecordAgeMs
        }
        dropped.forEach {
            store.delete(it.id)
            pending.remove(it.id)
        }
        if (dropped.isNotEmpty()) {
            SdkLogger.getInstance().debug("Request queue dropped ${dropped.size} expired record(s)")
        }
    }

    /**
     * Deletes [record] after a non-retryable [error]; otherwise stores its next attempt time.
     * The delay doubles from the backoff base with each attempt, within ±jitter and the backoff
     * cap, unless the server gave a Retry-After; after maxAttemptsBeforeDeferred attempts it is the
     * deferred retry interval. Called under [mutex].
     */
    fun scheduleRetry(record: RequestRecord, error: SdkError) {
        if (!error.isRetryable()) {
            SdkLogger.getInstance().warn("Request ${record.endpoint} dropped: ${error.getDescription()}")
            store.delete(record.id)
            pending.remove(record.id)
            return
        }
        // A record dropped while it was in flight is not put back.
        if (record.id !in pending) return

        val config = QueueConfig.defaults
        val attempt = record.attempt + 1
        val delayMs = if (attempt >= config.maxAttemptsBeforeDeferred) {
            config.deferredRetryIntervalMs
        } else {
            (error as? HttpError)?.retryAfterMs ?: run {
                val backoff = config.backoffBaseDefaultMs * (1L shl (attempt - 1).coerceIn(0, 30))
                val jitter = 1 + config.backoffJitterRatio * (2 * Random.nextDouble() - 1)
                (backoff * jitter).toLong().coerceAtMost(config.maxBackoffMs)
            }
        }
        val next = record.copy(
            attempt = attempt,
            nextAttemptAt = System.currentTimeMillis() + delayMs,
            lastError = error.getDescription()
        )
        pending[next.id] = next
        store.update(next)
    }

    /**
     * Posts [record]'s parameters, with wise_id and request_id added, to the path the stored
     * config gives its type. Returns the response data and the error, one of them null.
     */
    suspend fun send(record: RequestRecord) = SdkAuthService.sendRequest(
        pathFor(record.endpoint),
        RequestParamsBuilder.buildRequestParams(HashMap<String, Any?>(record.parameters), storage, record.id)
    )

    private fun pathFor(type: RequestType): String {
        val endpoints = storage.config?.endpoints ?: WTConfigEndpoints.DEFAULT
        val path = when (type) {
            RequestType.SDK_CLICKS -> endpoints.sdkClicks
            RequestType.SESSIONS -> endpoints.sessions
            RequestType.PUSH_TOKENS -> endpoints.pushTokens
            RequestType.PACKAGE_INFOS -> endpoints.packageInfos
            RequestType.ATTRIBUTIONS -> endpoints.attributions
            RequestType.EVENTS -> endpoints.events
            RequestType.SCREENS -> endpoints.screens
            RequestType.CLICK_MATCH -> endpoints.clickMatch
            RequestType.DEFERRED_LOOKUP -> endpoints.deferredLookup
            RequestType.HEARTBEAT -> endpoints.heartbeat
            RequestType.AUTH -> endpoints.auth
        }
        return path ?: type.path()
    }

    /**
     * One flush pass: drops expired records, then starts a send for each due record, oldest
     * first, while fewer than maxConcurrency are in flight. Sends nothing while the queue is
     * stopped or no auth token is stored. Returns true when a send was started.
     */
    suspend fun runFlushTask(): Boolean = mutex.withLock {
        if (!isRunning || storage.authToken.isNullOrBlank()) return@withLock false
        // A send cancelled by stopCache may not have released its slot; jobs was cleared then.
        inFlight.retainAll(jobs.keys)
        val now = System.currentTimeMillis()
        dropExpired(now)
        val free = (QueueConfig.defaults.maxConcurrency - inFlight.size).coerceAtLeast(0)
        val due = pending.values
            .filter { it.id !in inFlight && it.nextAttemptAt <= now }
            .sortedWith(AscendingRecordComparator())
            .take(free)
        due.forEach { record ->
            inFlight.add(record.id)
            jobs[record.id] = IoScope.launch { RecordSender(this@RequestQueue, record).run() }
        }
        due.isNotEmpty()
    }

    /**
     * The worker loop: runs a flush pass, then waits for a wake signal or the delay, which is the
     * auth wait while no token is stored, the busy delay after a pass that sent and else the idle
     * delay.
     */
    suspend fun runFlush() {
        val config = QueueConfig.defaults
        while (isRunning) {
            val delayMs = when {
                storage.authToken.isNullOrBlank() -> config.authWaitDelayMs
                runFlushTask() -> config.busyDelayMs
                else -> config.idleDelayMs
            }
            withTimeoutOrNull(delayMs) { WakeSignalWaiter(this@RequestQueue).run() }
        }
    }
}
