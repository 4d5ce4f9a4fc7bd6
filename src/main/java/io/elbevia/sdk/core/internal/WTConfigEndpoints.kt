/*
 * Holds the endpoint path for each request type, read by Gson from JSON keys such as "sdk_clicks"
 * or "click_matches", with a DEFAULT built from each RequestType's own path.
 */
package io.elbevia.sdk.core.internal

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so JSON that omits a key leaves that endpoint null. Some names differ
 * from their keys: clickMatch, deferredLookup and heartbeat map to plural keys.
 */
data class WTConfigEndpoints(
    @SerializedName("events")
    val events: String?,
    @SerializedName("screens")
    val screens: String?,
    @SerializedName("sessions")
    val sessions: String?,
    @SerializedName("sdk_clicks")
    val sdkClicks: String?,
    @SerializedName("push_tokens")
    val pushTokens: String?,
    @SerializedName("package_infos")
    val packageInfos: String?,
    @SerializedName("attributions")
    val attributions: String?,
    @SerializedName("click_matches")
    val clickMatch: String?,
    @SerializedName("deferred_lookups")
    val deferredLookup: String?,
    @SerializedName("heartbeats")
    val heartbeat: String?,
    @SerializedName("auth")
    val auth: String?,
) {
    companion object {
        /**
         * A fallback in which each endpoint takes its RequestType's path one to one, for example
         * events from EVENTS and auth from AUTH.
         */
        val DEFAULT = WTConfigEndpoints(
            events = RequestType.EVENTS.path(),
            screens = RequestType.SCREENS.path(),
            sessions = RequestType.SESSIONS.path(),
            sdkClicks = RequestType.SDK_CLICKS.path(),
            pushTokens = RequestType.PUSH_TOKENS.path(),
            packageInfos = RequestType.PACKAGE_INFOS.path(),
            attributions = RequestType.ATTRIBUTIONS.path(),
            clickMatch = RequestType.CLICK_MATCH.path(),
            deferredLookup = RequestType.DEFERRED_LOOKUP.path(),
            heartbeat = RequestType.HEARTBEAT.path(),
            auth = RequestType.AUTH.path(),
        )
    }
}
