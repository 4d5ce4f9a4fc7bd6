/*
 * Holds the SDK startup configuration, and Gson SerializedName maps each property to a snake_case
 * JSON key. Only appToken and clientSecret have no defaults, so every construction must supply
 * them. The rest default to the production environment, store Other, automatic tracker start,
 * deeplinks on, OAID off, zero waiting time and LogDefaults' log level. All properties are var, so
 * they can change after construction.
 */
package io.elbevia.sdk.core.models

import com.google.gson.annotations.SerializedName
import io.elbevia.sdk.core.internal.LogDefaults
import io.elbevia.sdk.core.screen.WTScreenAutoTrackingConfig

data class WTInitialConfig(
    @SerializedName("user_env")
    var environment: WTUserEnvironment = WTUserEnvironment.PRODUCTION,

    @SerializedName("store_name")
    var storeName: WTStoreName = WTStoreName.Other,

    @SerializedName("tracking_waiting_time")
    var trackingWaitingTime: Int = 0,

    @SerializedName("start_tracker_automatically")
    var startTrackerAutomatically: Boolean = true,

    @SerializedName("app_token")
    var appToken: String,

    @SerializedName("oaid_enabled")
    var oaidEnabled: Boolean = false,

    @SerializedName("device_id")
    var customDeviceId: String? = null,

    @SerializedName("default_tracker")
    var defaultTracker: String? = null,

    @SerializedName("client_secret")
    var clientSecret: String,

    @SerializedName("deeplink_enabled")
    var deeplinkEnabled: Boolean = true,

    @SerializedName("log_level")
    var logLevel: WTLogLevel? = LogDefaults.defaultLogLevel,

    @SerializedName("screen_tracking_config")
    var screenTrackingConfig: WTScreenAutoTrackingConfig = WTScreenAutoTrackingConfig(),
)
