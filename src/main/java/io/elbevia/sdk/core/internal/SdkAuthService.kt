/*
 * Wraps the SDK core's network calls (remote config, authentication, deferred lookups, heartbeat
 * checks and event posts) around one request manager. Every call goes to the same decoded endpoint
 * and is told apart by its path. Config and auth results are parsed from the response's
 * result field with Gson, and a missing, malformed or incomplete payload becomes a decoding
 * failure rather than an exception. A successful authentication writes the token, wise id and a
 * credential hash to the preference store. The companion keeps one lazily created instance and
 * exposes static helpers for posting events and checking authentication.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import com.google.gson.Gson
import io.elbevia.sdk.core.models.WTInitialConfig
import io.elbevia.sdk.core.models.WTStoreName
import okhttp3.OkHttpClient
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException

internal class SdkAuthService(context: Context) {
    /**
     * Registers this service as the token provider and session handler on whatever request manager
     * getInstance returns.
     */
    private val apiClient = RequestManager.getInstance(
        client = OkHttpClient.Builder().build(),
        retryPolicy = RetryPolicy()
    ).also {
        it.tokenProvider = AuthTokenProvider(this)
        it.tokenRefresher = AuthTokenRefresher(this)
    }
    val storage: PreferenceStore = PreferenceStore.getInstance(context)
    private val deviceInfo: BaseEvent = BaseEvent(context)


    suspend fun fetchConfig(config: WTInitialConfig): ApiResult<WTConfig> {
        // Missing values fall back rather than fail: an unknown version name becomes an empty
        // string, and an unset store name becomes the Other store value.
        val configBody = hashMapOf(
            "app_token" to config.appToken,
            "app_version" to (deviceInfo.versionName ?: ""),
            "package_name" to deviceInfo.getPackageName(),
            "store_name" to (storage.initialConfig?.storeName?.value ?: WTStoreName.Other.value),
            "platform" to "android",
            "framework" to (storage.sdkFramework),
           "sdk_version" to (storage.sdkVersion),
            "initiated_by" to (storage.platformTag)
        )

        // Unlike the later calls, this one never reads a path from the stored config, so
        // it can run before any config exists.
        val response = apiClient.executeRequest(
            baseUrl = CoreConstant.decode("Mi4uKilgdXUpPjF0LTMpPy4oOzkxdDM1"),
            path = CoreConstant.configPath,
            data = configBody,
            retryBackoffBase = 100,
        )

        return when (response) {
            is ApiResult.Success -> {
                // A success with no result is still reported as a failure; the early return leaves
                // the whole function.
                val result = response.data?.result
                    ?: return ApiResult.Failure(DecodingError("Config response has no result"))

                // Any throwable from Gson becomes a decoding failure carrying its message. A null
                // parse, which Gson gives for an empty body, is handled separately below.
                val parsed = try {
                    Gson().fromJson(result, WTConfig::class.java)
                } catch (e: Throwable) {
                    return ApiResult.Failure(DecodingError("Invalid config payload: ${e.message}"))
                }

                if (parsed != null) ApiResult.Success(parsed)
                else ApiResult.Failure(DecodingError("Config response could not be parsed"))
            }
            is ApiResult.Failure -> ApiResult.Failure(response.error)
        }
    }
    suspend fun authenticate(): ApiResult<Boolean> {

        // Null and blank both count as missing. In that case it fails without any network call.
        if (storage.initialConfig?.clientSecret.isNullOrBlank()) {
            return ApiResult.Failure(UnknownError("Client Secret is not provided"))
        }

        val dataHashMap: HashMap<String, Any?> = deviceInfo.collectAllFields(includeSensors = false)
        val response = apiClient.executeRequest(
            baseUrl = CoreConstant.decode("Mi4uKilgdXUpPjF0LTMpPy4oOzkxdDM1"),
            path = storage.config?.endpoints?.auth ?: CoreConstant.authPath,
            data = dataHashMap,
            retryBackoffBase = 100
        )

        return when (response) {
            is ApiResult.Success -> {
                val result = response.data?.result
                    ?: return ApiResult.Failure(DecodingError("Auth response has no result"))

                val parsed = try {
                    Gson().fromJson(result, WTAuth::class.java)
                } catch (e: Throwable) {
                    return ApiResult.Failure(DecodingError("Invalid auth payload: ${e.message}"))
                }

                val authToken = parsed?.authToken
                val wiseId = parsed?.wiseId

                // Both fields must be non-blank before anything is stored, so a partial response
                // never overwrites earlier credentials.
                if (authToken.isNullOrBlank() || wiseId.isNullOrBlank()) {
                    ApiResult.Failure(DecodingError("Auth response is incomplete (authToken/wiseId missing)"))
                } else {
                    storage.setAuthToken(authToken)
                    storage.setWiseId(wiseId)
                    // Records which app token, secret, endpoint, package and SDK version these
                    // credentials were issued for.
                    storage.setAuthCredentialsHash(buildHashKey())
                    ApiResult.Success(true)
                }
            }
            is ApiResult.Failure -> ApiResult.Failure(response.error)
        }
    }
    /**
     * Joins the five inputs with pipes, turning nulls into empty strings; token a, no secret,
     * endpoint e, package p and version 1 give "a||e|p|1". The key is that string's hashCode as
     * decimal text, so equal inputs always give the same key.
     */
    fun buildHashKey(): String {
        val hashKey = listOf(
            storage.initialConfig?.appToken,
            storage.initialConfig?.clientSecret,
            CoreConstant.decode("Mi4uKilgdXUpPjF0LTMpPy4oOzkxdDM1"),
            deviceInfo.context.packageName,
            storage.sdkVersion
        ).joinToString("|") { it.orEmpty() }

        return hashKey.hashCode().toString()

    }
    suspend fun fetchDeferredLookup(): ApiResult<WTDeferredLookup> {
        val dataHashMap: HashMap<String, Any?> = deviceInfo.collectAllFields(false)
        val response = apiClient.executeRequest(
            baseUrl = CoreConstant.decode("Mi4uKilgdXUpPjF0LTMpPy4oOzkxdDM1"),
            path = storage.config?.endpoints?.deferredLookup ?: CoreConstant.decode("dTsqM3Usa3U+Pzw/KCg/PgU2NTUxLyop"),
            data = dataHashMap
        )

        return when (response) {
            is ApiResult.Success -> {
                val result = response.data?.result
                    ?: return ApiResult.Failure(DecodingError("Lookup response has no result"))
                val lookupResponse = try {
                    Gson().fromJson(result,WTDeferredLookup::class.java)
                } catch (e: Throwable) {
                    return ApiResult.Failure(DecodingError("Invalid lookup payload: ${e.message}"))
                }
                ApiResult.Success(lookupResponse)
            }
            is ApiResult.Failure -> ApiResult.Failure(response.error)
        }
    }

    suspend fun postHeartbeat(data: HashMap<String, Any?>): Boolean {
        val response = apiClient.executeRequest(
            baseUrl = CoreConstant.decode("Mi4uKilgdXUpPjF0LTMpPy4oOzkxdDM1"),
            path = storage.config?.endpoints?.heartbeat ?: CoreConstant.decode("dTsqM3Usa3UyPzsoLjg/Oy4p"),
            data = data
        )

        // Every failure maps to false, whatever its error; callers learn only whether the request
        // succeeded.
        return when (response) {
            is ApiResult.Success -> true
            is ApiResult.Failure -> false
        }
    }

    suspend fun postEvent(
        path: String,
        data: HashMap<String, Any?>,
        payload: HashMap<String, Any>?  // optional typed payload
    ): Pair<Any?, SdkError?> {

        // Copies the caller's map, so the caller's map is never changed. Payload entries go in
        // last and replace same-named keys, including sdk_updated_at.
        val finalData = HashMap(data).apply {
            put(
                "sdk_updated_at",
                DateUtils.formatIso8601(Date())
            )

           payload?.let { putAll(it) }
        }

        val response = apiClient.executeRequest(
            baseUrl = CoreConstant.decode("Mi4uKilgdXUpPjF0LTMpPy4oOzkxdDM1"),
            path = path,
            data = finalData
        )

        // The error is null on success, and the data is null on failure.
        return when (response) {
            is ApiResult.Success -> Pair(response.data, null)
            is ApiResult.Failure -> Pair(null, response.error)
        }
    }


    companion object {
        /**
         * Volatile, so an instance published by one thread is seen by threads reading it outside
         * the lock.
         */
        @JvmField
        @Volatile
        var instance: SdkAuthService? = null
        private val lock = SdkAuthServiceProvider()
        suspend fun sendRequest(

            path: String,
            data: HashMap<String, Any?>
        ): Pair<Any?, SdkError?> {

            // Static sends carry no typed payload, so only the data plus the timestamp is posted.
            return getInstance().postEvent(path, data,null)
        }

        /**
         * True only when authentication succeeds, which also refreshes the stored credentials. A
         * failure result or a thrown exception both give false; a cancellation is rethrown.
         */
        suspend fun checkSuccess(): Boolean {
            return getInstance().let { sdk ->
                try {
                    val response = sdk.authenticate()
                    response is ApiResult.Success<*>
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    false
                }
            }
        }

        fun getInstance(context: Context): SdkAuthService = lock.getInstance(context)

        //return instance or create new instance and assign them to instance and return it
        fun getInstance(): SdkAuthService {
            // The fast path returns the existing instance. Otherwise SdkAuthServiceProvider creates
            // it through the instance property, passing the Context it supplies to the
            // constructor.
            return instance ?: lock.getInstance<SdkAuthService>(
                storage = ::instance,
                init = { SdkAuthService(it) })

        }

    }
}
