/*
 * Holds the SDK's remote configuration as read by Gson, with the intervals kept as strings, and a
 * built-in DEFAULT.
 */
package io.elbevia.sdk.core.internal

import com.google.gson.annotations.SerializedName

/**
 * Gson does not run the Kotlin constructor when there is no no-arg constructor, so a field missing
 * from the JSON can be null despite its non-null type.
 */
data class WTConfig(
    @SerializedName("endpoints")
    val endpoints: WTConfigEndpoints,
    @SerializedName("sdk_enabled")
    val sdkEnabled: Boolean,
    @SerializedName("sdk_update")
    val sdkUpdate: Boolean,
    @SerializedName("session_interval")
    val sessionInterval: String,
    @SerializedName("subsession_interval")
    val subsessionInterval: String,
    @SerializedName("heartbeat_interval")
    val heartbeatInterval: String
) {
    val isSdkEnabled: Boolean get() = sdkEnabled
    val isSdkUpdate: Boolean get() = sdkUpdate

    companion object {
        /**
         * The default intervals are the strings 1800, 300 and 21600, so callers must parse them
         * before use.
         */
        @JvmField
        val DEFAULT: WTConfig = WTConfig(
            endpoints = WTConfigEndpoints.DEFAULT,
            sdkEnabled = true,
            sdkUpdate = false,
            sessionInterval = "1800",
            subsessionInterval = "300",
            heartbeatInterval = "21600"
        )
    }
}
