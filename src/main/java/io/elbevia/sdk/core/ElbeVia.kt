/*
 * Exposes the SDK's public API as a singleton that lazily creates one TrackingStarter core and
 * forwards every call to it or to its tracker. Both initialize and ensureInitialized can create
 * the core. Every other member reaches it through getCore, so a call made before any core exists
 * only logs an error and returns null or false. initialize checks the config and stores it. It
 * then starts async startup, writes IDs and install info, and wires the lifecycle callbacks before
 * registering them.
 */
package io.elbevia.sdk.core

import android.content.Context
import android.content.Intent
import io.elbevia.sdk.core.internal.AppStartedCallback
import io.elbevia.sdk.core.internal.LogDefaults
import io.elbevia.sdk.core.internal.NotificationLambda
import io.elbevia.sdk.core.internal.PendingTokenEnqueuer
import io.elbevia.sdk.core.internal.PreferenceKey
import io.elbevia.sdk.core.internal.ScreenTrackingCallbacks
import io.elbevia.sdk.core.internal.ClickMatchSubmitter
import io.elbevia.sdk.core.internal.StartupCoroutine
import io.elbevia.sdk.core.internal.stopCache
import io.elbevia.sdk.core.internal.StringDecoder
import io.elbevia.sdk.core.internal.TrackingStarter
import io.elbevia.sdk.core.internal.IoScope
import io.elbevia.sdk.core.internal.WTInstallInfo
import io.elbevia.sdk.core.internal.WTLogger
import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.models.WTInitialConfig
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.models.WTScreen
import io.elbevia.sdk.core.resources.WTLoggerOutput
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ElbeVia {

    @Volatile
    private var trackerCore: TrackingStarter? = null

    @JvmStatic
    val isInitialized: Boolean
        get() = getCore()?.initialized == true

    @JvmStatic
    val isEnabled: Boolean
        get() = getCore()?.settings?.isSdkEnabled == true

    // region initialization
    @JvmStatic
    fun initialize(context: Context, initialConfig: WTInitialConfig) {
        // The core is created before the token checks, so a config rejected below still leaves a
        // core in place for the other calls.
        if (trackerCore == null) ensureInitialized(context)
        val core = trackerCore!!

        if (initialConfig.appToken.isBlank()) {
            WTLogger.getInstance().error("‼️ AppToken is empty!")
            return
        }
        if (initialConfig.clientSecret.isBlank()) {
            WTLogger.getInstance().error("‼️ ClientSecret is empty!")
            return
        }

        // Check if already initialized
        if (core.initialized) {
            WTLogger.getInstance().warn("SDK already initialized!")
            return
        }

        // Set log level
        val logLevel = initialConfig.logLevel ?: LogDefaults.defaultLogLevel
        WTLogger.getInstance().minLevel = logLevel

        // Store config
        core.settings.putPrefValue(PreferenceKey.INITIAL_CONFIG, initialConfig)

        // Start async initialization
        IoScope.launch { StartupCoroutine(core, initialConfig).run() }

        val tracker = core.tracker

        // Start ID generation and session creation
        val pref = tracker.preferences
        // The raw stored string is checked so an existing device ID survives restarts, and only a
        // missing one gets a fresh random UUID.
        if (pref.preferences.getString(PreferenceKey.DEVICE_ID.key, null) == null) {
            pref.setDeviceId(UUID.randomUUID().toString())
        }
        if (pref.getClientSessionId() == null) {
            pref.setClientSessionId(UUID.randomUUID().toString())
        }

        // Increase install attempt and first install, last update time
        val installInfo = pref.installInfo
        // With no stored install info, attempt starts at 0 and 1 is saved. A stored 3 becomes 4,
        // so each initialize that passes the checks adds one.
        val attempt = installInfo?.attempt ?: 0
        val newInstallInfo = WTInstallInfo(
            attempt = attempt + 1,
            installedAt = tracker.deviceInfo.getFirstInstallTime().time,
            updatedAt = tracker.deviceInfo.getLastUpdateTime().time
        )
        pref.putPrefValue(PreferenceKey.INSTALL_INFO, newInstallInfo)
        pref.setAppStartTime(System.currentTimeMillis())

        val lifecycle = tracker.lifecycleTracker
        lifecycle.startCallback = AppStartedCallback(tracker)
        lifecycle.deepLinkHandler.deepLinkCallback = ClickMatchSubmitter(tracker)

        // Activity callback
        val savedConfig = pref.initialConfig
        // Screen callbacks and the dedup window are set only when the stored config enables screen
        // tracking. Otherwise both keep their current values.
        if (savedConfig?.screenTrackingConfig?.enabled == true) {
            lifecycle.activityCallbacks = ScreenTrackingCallbacks(savedConfig.screenTrackingConfig)
            tracker.screenDeduplicator.debounceInterval = savedConfig.screenTrackingConfig.deduplicationWindowMs
        }

        // Registration comes last so the callbacks assigned above are already in place when
        // lifecycle events start arriving.
        lifecycle.registerCallbacks()
    }

    @JvmStatic
    fun ensureInitialized(context: Context) {
        // The null check is repeated under the lock, so threads that both saw null create only one
        // core. applicationContext keeps the core from holding an Activity.
        synchronized(this) {
            if (trackerCore == null) {
                trackerCore = TrackingStarter(context.applicationContext)
            }
        }
    }
    // endregion

    // region session
    @JvmStatic
    fun setFCMToken(token: String): Unit? = getCore()?.run {
        // A token equal to the stored one is only logged, while a different token is queued on
        // IoScope.
        if (tracker.preferences.getPushToken() == token) {
            WTLogger.getInstance().info("Failed to set FCM token: This Notification token has sent to server previously")
        } else {
            IoScope.launch { PendingTokenEnqueuer(tracker, token).run() }
        }
        Unit
    }

    @JvmStatic
    fun trackEvent(event: WTEvent) = getCore()?.tracker?.trackEvent(event)

    @JvmStatic
    fun trackScreen(screen: WTScreen) = getCore()?.tracker?.trackScreen(screen)

    @JvmStatic
    fun clearDataAndStop(): Unit? = getCore()?.run {
        WTLogger.getInstance().info("✋ Data cleared and SDK stopped!")
        // Inside run the receiver is the core, so this stopTracking is the core's method, not this
        // object's.
        settings.clearAll()
        stopTracking()
    }

    @JvmStatic
    fun startTracking(): Unit? = getCore()?.startTracking(0)

    @JvmStatic
    fun stopTracking(): Unit? = getCore()?.run {
        tracker.run {
            running = false
            // The dispatcher is captured before launch, so the coroutine uses the one current at
            // stop time.
            val dispatcher = requestDispatcher
            IoScope.launch { dispatcher.stopCache() }
            // The active-time job is cancelled and its reference cleared, then the heartbeat
            // manager is shut down.
            lifecycleTracker.run { job?.cancel(); job = null }
            heartbeatManager.shutdown()
        }
        WTLogger.getInstance().debug("WT Tracker stopped")
    }

    @JvmStatic
    fun destroy(): Unit? = getCore()?.stopTracking()
    // endregion

    // region config
    @JvmStatic
    fun setLogLevel(level: WTLogLevel): Unit? = getCore()?.run {
        // Without a core the log level stays unchanged, and the same holds for addLoggerOutput.
        WTLogger.getInstance().minLevel = level
    }

    @JvmStatic
    fun addLoggerOutput(output: WTLoggerOutput): Unit? = getCore()?.run {
        WTLogger.getInstance().outputs.add(output)
        Unit
    }
    // endregion

    // region utils
    @JvmStatic
    fun setEnabled(enabled: Boolean): Unit? = getCore()?.run {
        // The flag is written only when a config exists and the SDK is currently enabled. With no
        // config, nothing happens.
        settings.config?.let {
            if (it.isSdkEnabled) {
                settings.setSdkEnabled(enabled)
            }
        }
        Unit
    }

    @JvmStatic
    fun getADID(): String? = getCore()?.settings?.getGaidInfo()?.adId

    @JvmStatic
    fun getReferrer(): String? = getCore()?.settings?.getReferrerInfo()?.referrer

    @JvmStatic
    fun setPackagesInfo(): Unit? = getCore()?.run {
        tracker.submitPackagesInfo(true)
        Unit
    }
    // endregion

    // region deeplink
    @JvmStatic
    fun isElbeViaNotificationPayload(payload: Map<String, String>): Boolean {
        return getCore()?.let { core ->
            val tracker = core.tracker
            // The key name is produced by StringDecoder at call time. The result is true whenever
            // the key is present, even if the heartbeat below is skipped.
            payload.containsKey(StringDecoder.decode("LTMpPy4oOzkxBTI/OyguOD87LgU0NS4zPDM5Oy4zNTQ="))
                .also { contains ->
                if (contains) {
                    if (!tracker.preferences.isSdkEnabled) {
                        WTLogger.getInstance().warn("SDK is not enabled to send heartbeat!")
                    } else {
                        // The heartbeat runs in a fresh IO scope and only when the tracker's
                        // preferences report the SDK enabled.
                        CoroutineScope(Dispatchers.IO).launch { NotificationLambda(tracker)() }
                    }
                }
            }
        } ?: false
    }

    @JvmStatic
    fun setOnDeeplinkListener(callback: (Intent, Boolean) -> Unit): Unit? = getCore()?.run {
        // Assigning here replaces any earlier listener, so only one is held at a time.
        tracker.lifecycleTracker.deepLinkHandler.deepLinkListener = callback
    }

    @JvmStatic
    fun getLastDeeplink(): String? {
        // Returns the stored deeplink string, or null when none is stored or no core exists.
        return getCore()?.settings?.preferences
            ?.getString(PreferenceKey.APP_DEEPLINK.key, null)
    }

    @JvmStatic
    fun getDeferredDeeplink(): String? {
        return getCore()?.let { core -> core.settings.deferredData?.deeplink }
    }
    // endregion

    private fun getCore(): TrackingStarter? {
        // The error is logged on every call made while no core exists, not just once.
        if (trackerCore == null) WTLogger.getInstance().error("ElbeVia is not initialized. Call ElbeVia.initialize(...) first.")
        return trackerCore
    }
}
