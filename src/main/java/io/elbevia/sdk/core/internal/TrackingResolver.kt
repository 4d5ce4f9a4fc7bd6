/*
 * Validates events and screens, turns them into request payloads and queues them on a shared
 * RequestQueue, and runs the attribution startup: SDK clicks, first session, queued screens, click
 * matches, package info, session timing and the heartbeat. All lasting state is kept in
 * PreferenceStore, which holds flags, counters, timestamps, pending deeplinks and the package
 * hash. sessionMutex serializes the first-session and session-timing steps, and pendingMutex
 * guards the in-memory pending lists, which the flush methods copy and clear. The `running` flag
 * gates the first session, package info, screen flushing and activity timing; TrackingStarter sets
 * it when tracking starts, and the attribution coroutine sets it again at its end.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.models.WTScreen
import io.elbevia.sdk.core.utils.utils.WTParametersValidationException
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every collaborator is built from the given context, except the request queue, which gets the
 * application context.
 */
internal class TrackingResolver(context: Context) {
    val preferences: PreferenceStore
    val deviceInfo: BaseEvent
    /**
     * Acts as a template: each event gets a fresh EventPayloadBuilder that reuses this one's
     * context and preferences.
     */
    private val eventRequest: EventPayloadBuilder
    /**
     * Acts as a template: withScreen produces the params for one screen.
     */
    private val screenRequest: ScreenEvent
    val packageInfo: InstalledAppsCollector
    /**
     * Acts as a template with no deeplink; each click match gets a new SessionParamsBuilder
     * carrying its link.
     */
    private val clickMatchRequest: SessionParamsBuilder
    val requestDispatcher: RequestQueue

    val heartbeatManager: HeartbeatManager
    val lifecycleTracker: AppLifecycleTracker
    /**
     * Decides whether a screen view is submitted or dropped as a duplicate.
     */
    val screenDeduplicator: ScreenViewDebouncer

    // 🔒 mutex for session safety
    private val sessionMutex = Mutex()

    // Pending queues
    val pendingMutex = Mutex()
    /**
     * These lists are only touched under pendingMutex; the flush methods copy and then clear them.
     */
    val pendingEvents = ArrayList<WTEvent>()
    val pendingScreens = ArrayList<WTScreen>()
    val pendingPushTokens = ArrayList<String>()

    /**
     * Read by the session, package and flush steps; set to true by TrackingStarter when tracking
     * starts and again after the attribution coroutine has run all its steps.
     */
    var running = false

    /** Completed once the init block below has built every collaborator. */
    private val initialization = CompletableDeferred<Unit>()

    init {
        preferences = PreferenceStore.getInstance(context)
        deviceInfo = BaseEvent(context)
        eventRequest = EventPayloadBuilder(context, null, PreferenceStore.getInstance(context))
        screenRequest = ScreenEvent(context, null, PreferenceStore.getInstance(context))
        packageInfo = InstalledAppsCollector(context)
        clickMatchRequest = SessionParamsBuilder(context, PreferenceStore.getInstance(context), null)
        // Shared request queue, created once with the application context
        requestDispatcher = RequestQueue.instance ?: synchronized(RequestQueue) {
            RequestQueue.instance ?: RequestQueue(context.applicationContext).also {
                RequestQueue.instance = it
            }
        }
        heartbeatManager = HeartbeatManager.getInstance(context)
        lifecycleTracker = AppLifecycleTracker.getInstance(context)
        screenDeduplicator = ScreenViewDebouncer()
        initialization.complete(Unit)
    }

    companion object {
        @Volatile
        var instance: TrackingResolver? = null

        /** The shared resolver, created on first call with the application context. */
        fun getInstance(context: Context): TrackingResolver = instance ?: synchronized(this) {
            instance ?: TrackingResolver(context.applicationContext).also { instance = it }
        }
    }

    /** Suspends until this resolver's collaborators are built. */
    suspend fun awaitInitialization() = initialization.await()

    /** True once an auth token is stored. */
    val isAuthenticated: Boolean get() = !preferences.authToken.isNullOrBlank()

    val enabled: Boolean get() = isSdkEnabled

    /** Requests can be sent once authenticated and both install identifiers are stored. */
    fun canSendAttribution(): Boolean = isAuthenticated && hasInstallIdentifiers()

    /**
     * Validation runs on the caller's thread, so invalid events are logged and dropped at once;
     * valid ones go to a PendingEventEnqueueJob in an IoScope coroutine, which submits them or,
     * while the SDK is not ready, parks them; this returns before the request is queued.
     */
    fun trackEvent(event: WTEvent) {
        try {
            event.validate() // throws if invalid
        } catch (e: WTParametersValidationException) {
            SdkLogger.getInstance().error("Failed to create Event: ${e.message}")
            return
        }

        IoScope.launch {
            PendingEventEnqueueJob(this@TrackingResolver, event).run()
        }
    }

    /**
     * Same pattern as trackEvent: synchronous validation, then asynchronous submission, which may
     * still be deduplicated in submitScreen.
     */
    fun trackScreen(screen: WTScreen) {
        try {
            screen.validate()
        } catch (e: WTParametersValidationException) {
            SdkLogger.getInstance().error("Failed to create Screen: ${e.message}")
            return
        }

        IoScope.launch {
            ScreenRegistrar(this@TrackingResolver, screen).run()
        }
    }

    /**
     * Every step runs in one coroutine, in order, so the heartbeat starts only after
     * checkActivityTimes returns, and that call can itself wait through retries.
     */
    fun trackAttribution() {
        if (!isSdkEnabled) {
            SdkLogger.getInstance().debug("Failed to create attribution: SDK is not enabled!")
            return
        }
        if (!running) {
            SdkLogger.getInstance().debug("Failed to create attribution: SDK is not running!")
            return
        }
        IoScope.launch {
            submitSdkClicks()
            submitFirstSession()
            SendAttributionsLambda(this@TrackingResolver)(this)
            flushPendingScreens()

            submitPendingClickMatches()
            submitPackagesInfo()
            checkActivityTimes()

            heartbeatManager.startup()

            // Mark job in run
            running = true
        }
    }

    /**
     * Whether the SDK is enabled
     */
    private val isSdkEnabled: Boolean
        get() {
            return preferences.isSdkEnabled
        }


    /**
     * Both the device id and the install id must be stored before any pending queue is flushed.
     */
    fun hasInstallIdentifiers(): Boolean {
        return preferences.getDeviceId() != null && preferences.getInstallId() != null
    }

    /**
     * Submit SDK click logs to server for tracking.
     *
     * - Ensures SDK is enabled before sending.
     * - Prevents duplicate submissions if already marked as sent.
     * - Marks preference after submission.
     */
    suspend fun submitSdkClicks() {
        if (!isSdkEnabled) {
            SdkLogger.getInstance().debug("Failed to set create install: SDK is not enabled!")
            return
        }


        // The persisted flag defaults to false on a fresh install; it is marked only after
        // submitRequest returns, so if queueing throws, a later call tries again.
        val isSdkClicksExists =
            preferences.sharedPreferences.getBoolean(PreferenceKey.SDK_CLICK_SUBMIT.key, false)
        if (isSdkClicksExists) {
            SdkLogger.getInstance().debug("SDK-Clicks has already submitted")
            return
        }

        submitRequest(RequestType.SDK_CLICKS, includeSensors = false)
        preferences.markSdkClicksSubmitted()
    }

    /**
     * Submit first-session attribution to server.
     *
     * - Ensures SDK is enabled and running.
     * - Guards against duplicate submission using persisted flag.
     *
     * @note Thread-safe due to [sessionMutex].
     */
    suspend fun submitFirstSession() {
        if (!isSdkEnabled) {
            SdkLogger.getInstance().debug("Failed to create first session: SDK is not enabled!")
            return
        }
        if (!running) {
            SdkLogger.getInstance().debug("Failed to create first session: SDK is not running!")
            return
        }

        // Checking and marking the flag under sessionMutex stops two concurrent callers from both
        // sending a first session; here the flag is marked before the request is queued.
        sessionMutex.withLock {
            val isSdkSessionExists =
                preferences.sharedPreferences.getBoolean(PreferenceKey.FIRST_SESSION_SUBMIT.key, false)
            if (isSdkSessionExists) {
                SdkLogger.getInstance().debug("First-Session has already submitted")
                return
            }

            // A first session starts with session and subsession counts of 1, zero lengths, no
            // next session id, and the session start set to now in ISO-8601 form.
            preferences.updateSessionCount(1)
            preferences.updateSubSessionCount(1)
            preferences.setSessionLength(0L)
            preferences.setSubSessionLength(0L)
            preferences.setNextClientSessionId(null)
            preferences.lastSessionStart = DateUtils.formatIso8601(Date())

            preferences.markFirstSessionSubmitted()

            submitRequest(RequestType.SESSIONS, includeSensors = false)
        }
    }

    // ------------------------
    // Activity Session Times
    // ------------------------

    /**
     * Handles session timing logic after app resume or first launch.
     *
     * - Recovers persisted last active timestamp
     * - Calculates inactive duration
     * - Validates SDK state before allowing execution
     * - Determines whether a new session should be created
     * - Initializes subsession tracking fields
     *
     * If called while the SDK is not enabled or not running,
     * it retries every second, up to 100 attempts.
     *
     * @param retryCount current retry attempt (max 100)
     */
    suspend fun checkActivityTimes(retryCount: Int = 0) {

        // ----------------------------------------
        // Retry guard (prevent infinite recursion)
        // ----------------------------------------
        if (retryCount >= 100) {
            // With one-second delays, this gives up after about 100 seconds of the SDK being
            // disabled or not running.
            SdkLogger.getInstance().warn(
                "Failed to check activity times: " +
                        "Maximum retry attempts reached. " +
                        "Please ensure the SDK is enabled and initialized beforehand"
            )
            return
        }

        // ----------------------------------------
        // SDK enable check
        // ----------------------------------------
        if (!isSdkEnabled) {
            SdkLogger.getInstance().debug(
                "Failed to check activity times: SDK is not enabled!, try after 1s ..."
            )
            // The delay suspends rather than blocks, and each retry is a new call with retryCount
            // one higher; for example, if the SDK is enabled 3.5 s in, the check passes on retry
            // 4.
            delay(1000)
            return checkActivityTimes(retryCount + 1)
        }

        // ----------------------------------------
        // SDK running check
        // ----------------------------------------
        if (!running) {
            SdkLogger.getInstance().debug(
                "Failed to check activity times: SDK is not running!, try after 1s ..."
            )
            delay(1000)
            return checkActivityTimes(retryCount + 1)
        }

        // ----------------------------------------
        // Critical section (session consistency)
        //
        // Ensures only one execution modifies
        // session timing state at a time.
        // ----------------------------------------
        sessionMutex.withLock {

            // Flag the lifecycle tracker while session timing is updated
            lifecycleTracker.isSessionActive = true

            // The finally block clears isSessionActive even if a step throws, so the tracker is
            // never left flagged.
            try {
                // return@run leaves only the session evaluation, so the resume timestamp is still
                // stored and the lifecycle listener still started below.
                run {

                    // ----------------------------------------
                    // Both the last active and the app start
                    // timestamps must be persisted
                    // ----------------------------------------
                    if (preferences.sharedPreferences.getLongOrNull(PreferenceKey.LAST_ACTIVE_TIME.key) == null) {
                        return@run
                    }
                    if (preferences.sharedPreferences.getLongOrNull(PreferenceKey.APP_START_TIME.key) == null) {
                        return@run
                    }


                    // ----------------------------------------
                    // Persist last active as inactive time
                    // ----------------------------------------
                    preferences.setInactiveTime(
                        preferences.sharedPreferences.getLongOrNull(PreferenceKey.LAST_ACTIVE_TIME.key)
                    )


                    // The `!!` here relies on the null checks above, and the one on inactive time
                    // relies on setInactiveTime having just copied the last-active value.
                    val currentAppStart =
                        preferences.sharedPreferences.getLongOrNull(PreferenceKey.APP_START_TIME.key)!!


                    // delta is the stored app start minus the last active time, i.e. how long the
                    // app was away; it is added to the subsession length before the thresholds are
                    // checked.
                    val inactiveTime =
                        preferences.sharedPreferences.getLongOrNull(PreferenceKey.INACTIVE_TIME.key)!!


                    // ----------------------------------------
                    // Calculate inactive duration
                    //
                    // delta:
                    // difference between current app start
                    // and the inactive reference timestamp
                    // ----------------------------------------
                    val delta = currentAppStart - inactiveTime


                    // ----------------------------------------
                    // Update subsession length
                    // ----------------------------------------
                    preferences.setSubSessionLength(
                        preferences.getSubSessionLength() + delta
                    )


                    // ============================================
                    // Resolve session thresholds
                    // ============================================
                    val sessionMinThreshold =
                        preferences.config?.sessionInterval?.toDoubleOrNull()

                    val subSessionMinThreshold =
                        preferences.config?.subsessionInterval?.toDoubleOrNull()


                    // If either interval is missing or not a number, no session or subsession
                    // change happens, though the subsession length has already grown by delta.
                    if (sessionMinThreshold == null ||
                        subSessionMinThreshold == null
                    ) {
                        return@run
                    }

                    // Intervals are stored in seconds: a session interval of "1800" gives
                    // 1,800,000 ms and a subsession interval of "60" gives 60,000 ms; a delta of
                    // 2,000,000 then opens a new session, 100,000 only a subsession, and 30,000
                    // neither.
                    val sessionThresholdMillis = sessionMinThreshold * 1000
                    val subSessionThresholdMillis = subSessionMinThreshold * 1000


                    // ----------------------------------------
                    // Detect new session creation
                    // ----------------------------------------
                    if (delta.toDouble() > sessionThresholdMillis) {

                        // The random UUID is stored as the next session id before the SESSIONS
                        // request is built, and it is cleared again once the request is queued.
                        preferences.updateSessionCount(
                            preferences.sessionCount() + 1
                        )


                        // Unique session identifier
                        preferences.setNextClientSessionId(
                            UUID.randomUUID().toString()
                        )

                        // Uses the defaults: device-info params, sensor readings included.
                        submitRequest(RequestType.SESSIONS)


                        // ----------------------------------------
                        // Reset counters
                        // ----------------------------------------
                        preferences.updateScreenCount(1)


                        // The reset values for the new session (screen count 1, session start now)
                        // are written only after the session request is queued.
                        preferences.lastSessionStart = DateUtils.formatIso8601(Date())


                        preferences.updateSubSessionCount(
                            preferences.initialSubSessionCount()
                        )


                        preferences.setNextClientSessionId(null)


                        // ----------------------------------------
                        // Initialize session timing
                        // ----------------------------------------
                        preferences.setSessionLength(
                            (System.currentTimeMillis() -
                                    preferences.sharedPreferences.getLongOrNull(PreferenceKey.APP_START_TIME.key)!!)
                                .coerceAtLeast(0L)
                        )


                        // The session length set just above is now minus the stored app start,
                        // clamped at 0; the subsession timing then restarts from zero.
                        preferences.setSubSessionLength(0L)


                        preferences.updateSubSessionCount(1)
                    }
                    // ----------------------------------------
                    // Detect subsession creation
                    // ----------------------------------------
                    else if (delta.toDouble() > subSessionThresholdMillis) {

                        // Both comparisons are strict, so a delta exactly equal to a threshold
                        // counts as neither a new session nor a subsession.
                        preferences.updateSubSessionCount(
                            preferences.subSessionCount() + 1
                        )
                    }
                }


                // ----------------------------------------
                // Persist resume timestamp
                // ----------------------------------------
                preferences.lastActiveTime =
                    System.currentTimeMillis()
                // Back from a pause, the active time ticks again from here.
                lifecycleTracker.paused = false



                // Start lifecycle listener once
                if (lifecycleTracker.job == null) {

                    // This runs while sessionMutex is held, so only one listener job is ever
                    // launched; it runs in IoScope and outlives this call.
                    lifecycleTracker.job =
                        IoScope.launch {
                            PeriodicTickLambda(lifecycleTracker)(this)
                        }
                }
            } finally {
                lifecycleTracker.isSessionActive = false
            }
        }
    }

    // ------------------------
    // Core Request Submission
    // ------------------------
    suspend fun submitRequest(
        type: RequestType,
        params: RequestParams = deviceInfo,
        includeSensors: Boolean = true,
    ) {
        // Builds the body from params (device info unless given), passing includeSensors
        // to build, then wraps it with the type in a RequestRecord and queues it.
        SdkLogger.getInstance().debug("REQUEST-${type.name} initialized")

        val body = params.build(includeSensors)

        val task = RequestRecord(
            endpoint = type,
            parameters = body
        )

        requestDispatcher.queue(task)
    }

    /**
     * Submits a click-match request for every stored, non-blank deeplink.
     */
    suspend fun submitPendingClickMatches() {
        // The loop walks a snapshot, while each submitClickMatch re-reads the stored list and
        // removes its own link; blank links are skipped and stay stored, and with duplicates each
        // pass removes one copy.
        val allPending = preferences.getPendingClickMatches()
        for (link in allPending) {
            if (link.isBlank()) continue
            submitClickMatch(link)
        }
    }

    /**
     * Handles package info submission with hash-based change detection.
     *
     * Responsibilities:
     * - Validate SDK readiness
     * - Compare the package hash with the stored one
     * - Skip if unchanged and not forced
     * - Trigger background submission when updated
     */
    fun submitPackagesInfo(force: Boolean = false) {

        // Not a suspend function: the send runs in its own coroutine, so trackAttribution goes on
        // to checkActivityTimes without waiting for it.
        if (!isSdkEnabled) {
            SdkLogger.getInstance().debug("Failed to create package info: SDK is not enabled!")
            return
        }
        if (!running) {
            SdkLogger.getInstance().debug("Failed to create package info: SDK is not running!")
            return
        }

        // Skips the send when the current package hash equals the stored one, unless force is set;
        // on a fresh install the stored value is null, so a non-null hash is sent.
        if (!force &&
            packageInfo.getPackageHash() ==
            packageInfo.preferences.sharedPreferences.getString(PreferenceKey.PACKAGES_INFO_HASH.key, null)
        ) {
            SdkLogger.getInstance().debug("Failed to create package info: Packages already submitted")
            return
        }

        //  store BEFORE async call (safety)
        packageInfo.preferences.setPackagesInfoHash(packageInfo.getPackageHash())

        // The new hash has already been stored before this launch, so a second call made before
        // the send finishes sees the same hash and is skipped.
        IoScope.launch {
            PackageInfoSyncLambda(this@TrackingResolver)(this)
        }
    }
    // ------------------------
    // Click Match Resolution
    // ------------------------
    // Start, app start and event flushes submit the stored links at the same time; one lock and
    // the stored-list check below keep each link, stored whole even with commas, to one
    // click-match request.
    private val clickMatchLock = Mutex()

    suspend fun submitClickMatch(deeplink: String) = clickMatchLock.withLock { submitStoredClickMatch(deeplink) }

    private suspend fun submitStoredClickMatch(deeplink: String) {

        // If the SDK is disabled, the link is not sent and stays in the stored list for a later
        // pass.
        if (!isSdkEnabled) {
            SdkLogger.getInstance().debug("Failed to create click-match: SDK is not enabled!")
            return
        }

        // A link another pass has sent is no longer stored. The list is read again after the
        // request and written back without this link, so a link is removed only once
        // submitRequest has returned.
        if (deeplink !in preferences.getPendingClickMatches()) return

        submitRequest(
            RequestType.CLICK_MATCH,
            SessionParamsBuilder(clickMatchRequest.context, clickMatchRequest.preferences, deeplink),
            includeSensors = true
        )

        val clickList = preferences.getPendingClickMatches().toMutableList()
        clickList.remove(deeplink)
        preferences.setPendingClickMatches(clickList)
    }

    private val eventCountLock = Mutex()

    /**
     * Send event to backend using queue system
     */
    suspend fun submitEvent(event: WTEvent) = eventCountLock.withLock {

        // increment counter
        val count = preferences.sharedPreferences.getInt(PreferenceKey.EVENT_COUNT.key, 0) + 1
        // The counter defaults to 0, so the first event stores 1; it is raised before the payload
        // is built, and both happen under one lock, so each event carries its own count.
        preferences.updateEventCounter(count)

        // A fresh builder per event carries that event while reusing the template's context and
        // preferences.
        val params = EventPayloadBuilder(eventRequest.context, event, eventRequest.preferences)

        submitRequest(RequestType.EVENTS, params, includeSensors = true)
    }

    /**
     * Stores the push token and submits it.
     */
    suspend fun submitPushToken(token: String) {
        // Storing the token first is what lets flushPendingPushTokens skip tokens equal to the
        // stored one.
        preferences.setPushToken(token)
        submitRequest(RequestType.PUSH_TOKENS)
    }

    suspend fun flushPendingScreens() {
        // Unlike the event and push-token flushes, this one also requires the SDK to be running.
        if (!hasInstallIdentifiers() || !isSdkEnabled || !running) return

        val pendingCopy: List<WTScreen>

        // The list is copied and cleared under the lock, and the screens are submitted after it is
        // released; screens added during submission wait for the next flush.
        pendingMutex.withLock {
            if (pendingScreens.isEmpty()) return

            // Copy and clear to release the lock before submitting
            pendingCopy = pendingScreens.toList()
            pendingScreens.clear()
        }

        for (item in pendingCopy) {
            submitScreen(item)
        }
    }

    /**
     * Submits push tokens that were queued before the SDK was ready,
     * skipping any token equal to the stored one.
     */
    suspend fun flushPendingPushTokens() {
        if (!hasInstallIdentifiers() || !isSdkEnabled) return

        val pendingCopy: List<String>

        pendingMutex.withLock {
            if (pendingPushTokens.isEmpty()) return

            pendingCopy = pendingPushTokens.toList()
            pendingPushTokens.clear()
        }

        // From here on the tokens are submitted without holding pendingMutex.
        SdkLogger.getInstance().debug("Flushing ${pendingCopy.size} pending FCM token(s)")
        for (token in pendingCopy) {
            // A token equal to the stored one is skipped; if the same new token is queued twice,
            // the first is stored and sent and the second is skipped.
            if (preferences.getPushToken() != token) {
                submitPushToken(token)
            }
        }
    }

    /**
     * Submits events that were queued before the SDK was ready.
     */
    suspend fun flushPendingEvents() {
        if (!hasInstallIdentifiers() || !isSdkEnabled) return

        val pendingCopy: List<WTEvent>

        pendingMutex.withLock {
            if (pendingEvents.isEmpty()) return

            pendingCopy = pendingEvents.toList()
            pendingEvents.clear()
        }

        SdkLogger.getInstance().debug("Flushing ${pendingCopy.size} pending event(s)")
        for (event in pendingCopy) {
            // Each queued event goes through submitEvent, so the event counter rises once per
            // flushed event.
            submitEvent(event)
        }
    }

    private val screenCountLock = Mutex()

    /**
     * Submits a screen view unless it is deduplicated.
     *
     * - Increments the stored screen counter.
     * - Stores the screen after submission.
     */
    suspend fun submitScreen(screen: WTScreen): Unit = screenCountLock.withLock {

        // The second argument is true for screens that are not automatic; the debouncer's answer
        // alone decides whether anything below runs.
        val shouldTrack =
            screenDeduplicator.shouldTrack(screen.name, !screen.isAuto)

        if (!shouldTrack) {
            SdkLogger.getInstance().debug("Failed to create Screen: Screen deduplicated: ${screen.name} (${screen.type.sName})")
            return
        }

        // The screen counter rises only for screens that pass deduplication, and before the
        // request is queued; all of this runs under one lock, so each screen carries its own
        // count and, as its last screen, the one tracked before it.
        preferences.updateScreenCount(preferences.screenCount() + 1)
        submitRequest(
            RequestType.SCREENS,
            screenRequest.withScreen(screen),
            includeSensors = true
        )

        // The screen is saved only after its request is queued, so deduplicated screens never
        // replace the last stored screen.
        preferences.saveLastScreen(screen)
    }
}
