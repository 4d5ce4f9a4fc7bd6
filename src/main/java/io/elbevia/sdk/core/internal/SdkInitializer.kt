/*
 * Drives SDK startup: it saves the initial config, fetches the remote config, authenticates, and
 * on success runs a one-time deferred deep link lookup. Each stage gates the next. Config failures
 * and non-retryable auth failures throw and leave sdkEnabled false. Retryable auth failures start a
 * single background loop that keeps calling authenticate at a fixed interval. The deferred lookup
 * reschedules itself on IoScope with doubling delays until it succeeds, fails hard or reaches the
 * attempt cap.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import io.elbevia.sdk.core.models.WTInitialConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The stored remote config, read and written through the store's config accessors. */
private var PreferenceStore.remoteConfig: WTConfig?
    get() = config
    set(value) { setConfig(value) }

/** The stored SDK-enabled flag. */
private var PreferenceStore.sdkEnabled: Boolean
    get() = isSdkEnabled
    set(value) = setSdkEnabled(value)

/** Hash of the credentials the stored auth token was issued for; null when none is saved. */
private var PreferenceStore.authCredentialsHash: String?
    get() = preferences.getString(PreferenceKey.AUTH_CREDENTIALS_HASH.key, null)
    set(value) = setAuthCredentialsHash(value)

/**
 * One instance per process via getInstance; it works with the preferences, auth service and
 * lifecycle tracker singletons.
 */
internal class SdkInitializer(context: Context) {
    internal val storage = PreferenceStore.getInstance(context)
    private val authService = SdkAuthService.getInstance(context)
    private val lifecycleTracker = AppLifecycleTracker.getInstance(context)

    /**
     * Handle of the background auth retry loop; it is checked and replaced only inside
     * synchronized(this) in initialize.
     */
    @Volatile
    private var authRetryJob: Job? = null

    suspend fun initialize(config: WTInitialConfig) {
        // Stored before any network call, so the config is kept even when fetchConfig throws.
        storage.putPrefValue(PreferenceKey.INITIAL_CONFIG, config)
        // CONFIG — throws when the SDK cannot be configured or is disabled
        fetchConfig(config)

        // AUTH — retries until success or SDK disabled
        val authenticated = authenticate()
        if (!authenticated) {
            synchronized(this) {
                // Starts a loop only when none is running, so repeated initialize calls never
                // stack retry loops.
                if (authRetryJob == null || authRetryJob?.isActive == false) {
                    authRetryJob = IoScope.launch {
                        retryAuthentication()
                    }
                }
            }
            // Returns without the deferred lookup; the background loop runs it after a later
            // success.
            return
        }

        // DEFERRED LINK
        lookupDeferredLink(1)
    }

    private suspend fun fetchConfig(config: WTInitialConfig) {
        val configResult = authService.fetchConfig(config)
        // Retryable errors do not fail here; they fall through to the cached or default config
        // below.
        if (configResult is Failure && !configResult.error.isRetryable()) {
            storage.remoteConfig = storage.remoteConfig?.copy()
            storage.sdkEnabled = false
            throw Exception("‼️ Configuration failed: ${configResult.error.message()}")
        }

        // Fall back to the cached config, then to the defaults
        val remoteConfig =
            (if (configResult is Success) configResult.data else null)
                ?: storage.remoteConfig
                ?: WTConfig.DEFAULT
        storage.remoteConfig = remoteConfig
        val enabled =
            storage.remoteConfig
                ?: throw Exception("‼️ SDK Config not found!")

        if (enabled.isSdkUpdate) {
            SdkLogger.warn(
                "A new version of the SDK is available. It is recommended to update to the latest version",
            )
        }

        // Persisted before the check, so a server-side disable is kept in storage before the
        // throw.
        storage.sdkEnabled = enabled.isSdkEnabled
        if (enabled.isSdkEnabled) {
            SdkLogger.info("SDK Config set")
        } else {
            throw Exception("SDK is disabled form server, contact your administrator!")
        }
    }

    suspend fun authenticate(): Boolean {
        val storedToken = storage.authToken
        val storedWiseId = storage.wiseId

        // Cached credentials skip the network only while the credentials hash still matches; a
        // missing saved hash is adopted as the current one.
        if (!storedToken.isNullOrBlank() && !storedWiseId.isNullOrBlank()) {
            val currentHash = authService.buildHashKey()
            val prefs = storage.preferences
            val savedHash = prefs.getString(PreferenceKey.AUTH_CREDENTIALS_HASH.key, null)
            if (savedHash == null) {
                storage.authCredentialsHash = currentHash
                SdkLogger.info("Already Authorized")
                return true
            }
            if (savedHash == currentHash) {
                SdkLogger.info("Already Authorized")
                return true
            }
            SdkLogger.warn(
                "⚠️ SDK credentials changed, discarding cached authentication"
            )
            // Clearing all three forces the network attempts below.
            storage.setAuthToken(null)
            storage.setWiseId(null)
            storage.authCredentialsHash = null
        }

        val queue = QueueConfig.defaults
        var backoffMs = queue.authBackoffStartMs
        var lastError: String? = null

        // Makes up to authMaxAttempts calls and retries only retryable errors; any other failure
        // disables the SDK and throws out of initialize or the background loop.
        for (attempt in 0 until queue.authMaxAttempts) {
            when (val result = authService.authenticate()) {
                is Success -> {
                    SdkLogger.info("SDK Authentication set")
                    return true
                }
                is Failure -> {
                    lastError = result.error.message()
                    if (!result.error.isRetryable()) {
                        storage.sdkEnabled = false
                        throw Exception("⛔ Authentication failed: $lastError")
                    }
                    // No delay after the last attempt; the method falls through to return false.
                    if (attempt == queue.authMaxAttempts - 1) break
                    SdkLogger.warn(
                        "⚠️ Authentication attempt ${attempt + 1} failed ($lastError), retrying in ${backoffMs}ms",
                    )
                    delay(backoffMs)
                    // Doubles each round up to the cap; with a start of 500 and a cap of 2000, the
                    // waits are 500, 1000, 2000, 2000.
                    backoffMs = (backoffMs * 2).coerceAtMost(queue.authBackoffMaxMs)
                }
            }
        }
        SdkLogger.warn(
            "⚠️ Authentication failed after ${queue.authMaxAttempts} attempts ($lastError), retrying in the background every ${queue.authRetryIntervalMs}ms",
        )
        return false
    }

    internal suspend fun lookupDeferredLink(attempt: Int) {
        // Each guard returns quietly, so a disabled, already handled or unauthenticated state
        // makes the lookup a no-op.
        if (!storage.sdkEnabled) {
            SdkLogger.debug("DeferredLookup: SDK is not enabled!")
            return
        }
        if (storage.isDeferredLinkHandled) {
            SdkLogger.debug("DeferredLookup: deferred link was handled before")
            return
        }
        val authenticated =
            !storage.authToken.isNullOrBlank() && !storage.wiseId.isNullOrBlank()
        if (!authenticated) {
            SdkLogger.warn("DeferredLookup skipped: SDK is not authenticated")
            return
        }

        val queue = QueueConfig.defaults
        when (val result = authService.fetchDeferredLookup()) {
            is Success -> {
                val deeplink = result.data?.deeplink
                storage.setDeferredData(result.data)
                if (!deeplink.isNullOrEmpty()) {
                    lifecycleTracker.deepLinkHandler.openDeepLink(deeplink, true)
                }
                // Set even when no deep link came back, so later calls stop at the handled guard.
                storage.markDeferredLinkHandled()
            }
            is Failure -> {
                if (!result.error.isRetryable() || attempt >= queue.deferredLookupMaxAttempts) {
                    // A retryable give-up leaves the handled flag unset, so a later initialize can
                    // look again.
                    if (result.error.isRetryable()) {
                        SdkLogger.warn(
                            "DeferredLookup gave up after $attempt attempts: ${result.error.message()}",
                        )
                    } else {
                        // Non-retryable failure: mark handled so the lookup is not repeated.
                        storage.markDeferredLinkHandled()
                    }
                    return
                }
                // The delay doubles per attempt: attempt 1 waits the start value, and attempt 3
                // waits four times it.
                val delayMs = queue.deferredLookupBackoffStartMs shl (attempt - 1)
                val retryAttempt = attempt
                IoScope.launch {
                    delay(delayMs)
                    lookupDeferredLink(retryAttempt + 1)
                }
            }
        }
    }

    companion object {
        @Volatile
        internal var instance: SdkInitializer? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second check inside the lock keeps a single instance.
         */
        fun getInstance(context: Context): SdkInitializer =
            instance ?: synchronized(this) {
                instance ?: SdkInitializer(context).also { instance = it }
            }
    }
}
