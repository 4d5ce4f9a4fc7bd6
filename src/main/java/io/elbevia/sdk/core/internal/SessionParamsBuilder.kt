/*
 * Builds the key-value payload for a session request that carries a deeplink. It combines
 * identifiers and config held in PreferenceStore with the package name, the version from
 * BaseEvent's getPackageInfo and a fresh ISO 8601 timestamp; includeSensors is ignored.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import java.util.Date

internal class SessionParamsBuilder(
    context: Context,
    private val storage: PreferenceStore,
    private val deeplink: String?
) : BaseEvent(context, storage) {

    override suspend fun collectFields(includeSensors: Boolean): HashMap<String, Any?> {
        assert(deeplink != null)
        deeplink!!
        // initialConfig, clientSessionId and wiseId must already be stored, or a
        // NullPointerException is thrown here. A missing device id or version name becomes an
        // empty string.
        val initialConfig = storage.initialConfig!!
        val clientSessionId = storage.getClientSessionId()!!
        val wiseId = storage.wiseId!!
        val deviceId = storage.preferences.getString(PreferenceKey.DEVICE_ID.key, null) ?: ""
        val packageName = context.packageName
        val versionName = getPackageInfo().versionName ?: ""

        return hashMapOf(
            "cs_id" to clientSessionId,
            "wise_id" to wiseId,
            "uuid" to deviceId,
            "client_secret" to initialConfig.clientSecret,
            "app_token" to initialConfig.appToken,
            "store_name" to initialConfig.storeName.value,
            "platform" to "android",
            "framework" to storage.sdkFramework,
            "package_name" to packageName,
            "app_version" to versionName,
            "sdk_requested_at" to DateUtils.formatIso8601(Date()),
            "deeplink" to deeplink
        )
    }
}
