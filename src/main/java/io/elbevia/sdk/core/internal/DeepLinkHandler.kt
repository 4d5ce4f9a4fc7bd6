/*
 * Catches VIEW intents that carry a wt_click_id query parameter from activity lifecycle callbacks,
 * records them in PreferenceStore, notifies deepLinkCallback on IoScope and re-dispatches them
 * through openDeepLink. openDeepLink also serves deferred links and hands a rebuilt intent to
 * deepLinkListener on the main thread.
 */
package io.elbevia.sdk.core.internal

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.launch

internal class DeepLinkHandler(
    private val storage: PreferenceStore
) : Application.ActivityLifecycleCallbacks {

    var deepLinkListener: ((intent: Intent, isDeferredDeeplink: Boolean) -> Unit)? = null
    var deepLinkCallback: ClickMatchSubmitter? = null

    // Identity hashes of intents already handled, so repeated lifecycle callbacks
    // don't handle the same intent twice.
    private val seenIntentHashes = mutableSetOf<Int>()

    /**
     * Creation and resume both pass the same activity intent here, and the identity check in
     * handleIntent makes the second call a no-op.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        handleIntent(activity.intent)

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) = handleIntent(activity.intent)

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        val deepLinkUri = intent.data ?: return

        // Skip if this exact intent (by identity) was already processed
        val intentFingerprint = System.identityHashCode(intent)
        // Set.add returns false when the hash is already present, for example on onActivityResumed
        // after onActivityCreated for the same intent.
        if (!seenIntentHashes.add(intentFingerprint)) return

        val isDeferred = intent.getBooleanExtra(
            "io.elbevia.sdk.IS_DEFERRED_DEEPLINK", false
        )

        // Deferred deeplinks should only be processed in checkForDeepLink, not here
        if (isDeferred) {
            // Intents built by openDeepLink with isDeferredDeeplink true carry this extra and stop
            // here.
            SdkLogger.debug(msg = "Skipping deferred deeplink in checkForDeepLink: $deepLinkUri")
            return
        }

        if (deepLinkUri.getQueryParameter("wt_click_id") == null) return

        if (intent.action == Intent.ACTION_VIEW) {
            storage.setAppDeeplink(deepLinkUri.toString())
            // Copies the stored list, appends to the copy, and assigns the whole list back so that
            // the store's setter receives the new value.
            val existing = ArrayList(storage.unmatchedDeeplinks)
            existing.add(deepLinkUri.toString())
            storage.unmatchedDeeplinks = existing
            IoScope.launch {
                deepLinkCallback?.invoke(deepLinkUri.toString())
            }
            openDeepLink(deepLinkUri.toString())
        }
    }

    fun openDeepLink(uri: String, isDeferredDeeplink: Boolean = false) {
        SdkLogger.debug(msg = "DeepLink Received => $uri (isDeferred: $isDeferredDeeplink)")
        val config = storage.initialConfig
        // Nothing is dispatched unless an initial config exists with deeplinkEnabled set.
        if (config == null || !config.deeplinkEnabled) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("io.elbevia.sdk.IS_DEFERRED_DEEPLINK", isDeferredDeeplink)
        }
        // Posting to the main looper lets the listener touch the UI, whatever thread calls this
        // method.
        Handler(Looper.getMainLooper()).post {
            deepLinkListener?.invoke(intent, isDeferredDeeplink)
        }
    }
}
