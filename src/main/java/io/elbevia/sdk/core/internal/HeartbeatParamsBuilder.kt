/*
 * Builds the parameter map for a request from the stored session ids, the stored identity and
 * client config, app package data, the current time and a trigger. collectFields needs a trigger,
 * which is set at construction or through withTrigger.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import java.util.Date

internal class HeartbeatParamsBuilder(
    context: Context,
    private val storage: PreferenceStore,
    private val trigger: String?,
) : BaseEvent(context = context, storage = storage) {

    override suspend fun collectFields(includeSensors: Boolean): HashMap<String, Any?> {
        // The assert only runs when assertions are enabled, so the !! on the next line is what
        // throws NullPointerException for a missing trigger.
        assert(trigger != null)
        trigger!!
        // The initial config, client session id and wise id must already be stored; if any of them
        // is null, the !! throws.
        val clientConfig = storage.initialConfig!!
        val csId = storage.getClientSessionId()!!
        val wiseId = storage.wiseId!!
        // A missing device id or versionName is sent as an empty string instead of failing.
        val deviceId = storage.sharedPreferences.getString(PreferenceKey.DEVICE_ID.key, null) ?: ""
        val appVersion = getPackageInfo().versionName ?: ""

        return hashMapOf(
            "cs_id" to csId,
            "wise_id" to wiseId,
            "uuid" to deviceId,
            "client_secret" to clientConfig.clientSecret,
            "app_token" to clientConfig.appToken,
            "store_name" to clientConfig.storeName.value,
            "platform" to "android",
            "framework" to storage.sdkFramework,
            "package_name" to context.packageName,
            "app_version" to appVersion,
            "sdk_requested_at" to DateUtils.formatIso8601(Date()),
            "trigger" to trigger,
        )
    }

    /**
     * Returns a new builder with the same context and storage; this instance keeps its own
     * trigger.
     */
    fun withTrigger(trigger: String): HeartbeatParamsBuilder {
        return HeartbeatParamsBuilder(context, storage, trigger)
    }
}
