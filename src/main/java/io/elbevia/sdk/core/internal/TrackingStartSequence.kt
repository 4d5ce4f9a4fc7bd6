/*
 * Runs the start sequence on the owner in a fixed order: clicks, first session, activity times,
 * queued tokens, events and screens, then attribution and package info. The heartbeat loop is
 * launched in the owner's heartbeat scope only when the SDK is running and enabled. Click matches
 * are submitted either way.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.launch

internal class TrackingStartSequence(private val owner: TrackingResolver) {
    suspend fun run() {
        owner.submitSdkClicks()
        owner.submitFirstSession()
        owner.checkActivityTimes(0)
        owner.flushPendingPushTokens()
        owner.flushPendingEvents()
        owner.flushPendingScreens()
        owner.trackAttribution()
        owner.submitPackagesInfo()
        if (!owner.running) {
            WTLogger.getInstance().debug("Failed to setup heartbeat: SDK is not running!")
        } else if (!owner.preferences.isSdkEnabled) {
            WTLogger.getInstance().debug("Failed to setup heartbeat: SDK is not enabled!")
        } else {
            val heartbeat = owner.heartbeatManager
            heartbeat.launch { heartbeat.startup() }
        }
        owner.submitPendingClickMatches()
    }
}
