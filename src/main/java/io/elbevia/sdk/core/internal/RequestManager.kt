/*
 * Sends JSON HTTP requests to endpoints resolved against a base URL and turns each outcome into an
 * ApiResult, handling bearer-token refresh and retries after thrown errors. A single instance is
 * created by getInstance and reached through shared. executeRequest resolves the
 * URL, builds the request with buildRequest, runs it on the IO dispatcher and maps the response.
 * On a 401 it calls refreshToken, which runs refreshes one at a time behind refreshMutex and bumps
 * tokenVersion, then calls itself again. Callers must set tokenProvider before authenticated
 * requests, because a missing token fails the request at once.
 */
package io.elbevia.sdk.core.internal

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.net.URL

internal class RequestManager(
    val client: OkHttpClient,
    private val retryPolicy: RetryPolicy
) {
    private val gson = Gson()

    /**
     * Invoked only inside refreshToken while refreshMutex is held; a true result counts as a new
     * token and bumps tokenVersion, and a null refresher counts as a failed refresh.
     */
    var tokenRefresher: (suspend () -> Boolean)? = null
    /**
     * Read twice per authenticated request: once to check that a token exists, and again in
     * buildRequest to fill the Authorization header.
     */
    var tokenProvider: (() -> String?)? = null

    private val refreshMutex = Mutex()
    /**
     * True only while refreshToken runs the refresher under refreshMutex, so awaitTokenRefresh can
     * skip locking in the common case.
     */
    @Volatile private var refreshing = false

    /**
     * Counts successful refreshes; a request remembers the value it started with, so refreshToken
     * can tell whether another request has already replaced the token.
     */
    @Volatile private var tokenVersion: Long = 0L
    /**
     * Caps the number of 401 refresh-and-retry rounds, separately from retryPolicy.maxRetries,
     * which caps retries after thrown errors.
     */
    private val maxRetries = 3

    companion object {
        /**
         * Resolved once, on first access, from instance, so getInstance must run before any use; an
         * access while instance is null throws from requireNotNull.
         */
        val shared: RequestManager by lazy {
            requireNotNull(instance) {
                "RequestManager accessed before SDK was initialized. " +
                        "Please call ElbeViaSdk().initialize(trackingLink, elbeViaUserId) first."
            }
        }

        @Volatile private var instance: RequestManager? = null

        /**
         * Returns the shared RequestManager, creating it from the given client and retry policy on
         * the first call.
         */
        fun getInstance(client: OkHttpClient, retryPolicy: RetryPolicy): RequestManager =
            instance ?: synchronized(this) {
                instance ?: RequestManager(
                    client = client,
                    retryPolicy = retryPolicy
                ).also { instance = it }
            }
    }

    /**
     * Posts [data] as JSON to [path] under [baseUrl]. The config and auth calls, the ones that
     * pass retryBackoffBase, go without a token; every other call is authenticated.
     */
    suspend fun executeRequest(
        baseUrl: String,
        path: String,
        data: Map<String, Any?>,
        retryBackoffBase: Int? = null
    ): ApiResult<ApiResponse> =
        executeRequest(baseUrl = baseUrl, url = path, body = data, authenticated = retryBackoffBase == null)

    /**
     * When authenticated is true, the request waits for any running refresh, needs a token,
     * sends it as a bearer header and may refresh on a 401. maxAttempts
     * counts tries after thrown errors and starts at 1; attempt counts refresh rounds and starts
     * at 0.
     */
    suspend fun executeRequest(
        baseUrl: String,
        url: String,
        method: String = "POST",
        body: Map<String, Any?>?,
        authenticated: Boolean = true,
        maxAttempts: Int = 1,
        attempt: Int = 0
    ): ApiResult<ApiResponse> {

        // Authenticated requests wait for a running token refresh and require an auth token.
        if (authenticated) {
            awaitTokenRefresh()

            val token = tokenProvider?.invoke()
            if (token.isNullOrBlank()) {
                SdkLogger.debug("⏸️ Request to '$url' postponed: SDK is not authenticated yet")
                return ApiResult.Failure(ConnectionError("Not authenticated yet (missing auth token)"))
            }
        }

        // Captured before sending, so that a later 401 can be compared against the token version
        // this request actually used.
        val requestVersion = tokenVersion

        // Stops the chain of retries after thrown errors: with a retryPolicy.maxRetries of 3, a
        // fourth attempt returns here.
        if (maxAttempts > retryPolicy.maxRetries) {
            return ApiResult.Failure(ConnectionError("Max retries exceeded"))
        }

        val endpointURL = try {
            // The relative url is resolved against baseUrl: a base ending in /v1/ plus events
            // gives /v1/events, while a url starting with / replaces the whole base path. The
            // elbevia.base_url system property, when set, replaces the base of every request.
            URL(URL(System.getProperty("elbevia.base_url") ?: baseUrl), url)
        } catch (error: Throwable) {
            SdkLogger.error("Url parsing error for endpoint '$url': $error", error)
            return ApiResult.Failure(UnknownError("endpoint is not valid"))
        }

        return try {
            val request = buildRequest(endpointURL, method, body, authenticated)

            SdkLogger.debug("🚀 REQUEST ($maxAttempts) => ${request.method.uppercase()} ${request.url}", null, true)

            if (request.headers.names().contains("request.headers")) {
                SdkLogger.debug("-- HEADERS => ${request.header("Authorization")?.let { "Bearer ***" }}", null, true)
            }

            SdkLogger.debug("-- PARAMETERS => ${gson.toJson(body ?: emptyMap<String, Any>())}", null, true)

            // --- Send Request ---
            val response: Response = withContext(Dispatchers.IO) { client.newCall(request).execute() }

            // --- Handle Response ---
            if (!response.isSuccessful) {
                val code = response.code

                // Token expired → refresh and retry
                if (code == 401 && authenticated && attempt < maxRetries) {
                    // The rejected response is closed before recursing, because a new call
                    // replaces it.
                    response.close()
                    val refreshed = refreshToken(requestVersion)
                    if (refreshed) {
                        SdkLogger.debug("✅ Token refreshed successfully, retrying request...")
                        // The retry resets maxAttempts to 1 and increments attempt, so each
                        // refresh round gets a fresh retry budget, with at most three refresh
                        // rounds.
                        return executeRequest(baseUrl, url, method, body, authenticated, maxAttempts = 1, attempt + 1)
                    } else {
                        SdkLogger.error("❌ Token refresh failed")
                        return ApiResult.Failure(HttpError())
                    }
                }

                // The error message prefers the message field of a decoded ApiResponse and falls
                // back to the raw body text.
                val json = response.body?.string() ?: "Server Error without data!"
                val errorMessage = runCatching {
                    val apiResponse = gson.fromJson(json, ApiResponse::class.java)
                    apiResponse?.message ?: json
                }.getOrElse { error ->
                    SdkLogger.error("Decoding api error response failed", error)
                    json
                }

                SdkLogger.warn("❌ REQUEST => $url failed: API ERROR ($code)")
                SdkLogger.warn("❌ REQUEST => ${request.method.uppercase()} ${request.url}\nPARAMETERS => ${gson.toJson(body ?: emptyMap<String, Any>())}, \nRESPONSE => API ERROR ($code) => $errorMessage", null, true)

                // Only a positive whole number of seconds is used: a Retry-After of 120 becomes
                // 120000 ms, while 0, a date or other text gives null.
                val retryAfterMs = response.header("Retry-After")
                    ?.trim()
                    ?.toLongOrNull()
                    ?.takeIf { it > 0L }
                    ?.times(1000L)

                return ApiResult.Failure(HttpError(errorMessage, code, retryAfterMs))
            }

            // --- Handle Success ---
            val body = response.body?.string() ?: return ApiResult.Failure(ConnectionError("No response body (HTTP ${response.code})"))
            SdkLogger.debug("✅ RESPONSE (${request.url}) => $body", null, true)
            try {
                // A malformed success body becomes a DecodingError here, so it never reaches the
                // outer catch and is not retried.
                val apiResponse = gson.fromJson(body, ApiResponse::class.java)
                ApiResult.Success(apiResponse)
            } catch (error: Throwable) {
                SdkLogger.error("Decoding api success response failed: error= $error", error)
                ApiResult.Failure(DecodingError(error.message))
            }
        } catch (error: Throwable) {
            SdkLogger.error("Error in executing request, e=$error", error)
            // Any exception thrown in the try block, such as a network failure, lands here;
            // retryPolicy decides whether to retry, and each retry adds one to maxAttempts.
            if (retryPolicy.isRetryAllowed(maxAttempts)) {
                SdkLogger.debug("⏳ Retrying ($maxAttempts) due to: ${error.message}, in ${retryPolicy.retryInterval}ms later.")
                delay(retryPolicy.retryInterval)
                return executeRequest(baseUrl, url, method, body, authenticated, maxAttempts + 1, attempt)
            }
            ApiResult.Failure(ConnectionError(error.message))
        }
    }

    /**
     * Locking and then immediately unlocking the mutex suspends the caller until the running
     * refresh releases it.
     */
    private suspend fun awaitTokenRefresh() {
        if (!refreshing) return
        SdkLogger.debug("⏳ Waiting for token refresh to complete...")
        refreshMutex.withLock { }
        SdkLogger.debug("✅ Token refresh completed, proceeding with request...")
    }

    /**
     * Returns true without calling tokenRefresher when tokenVersion has changed since the request
     * started, so concurrent 401s lead to a single refresh. refreshing is reset in finally, so a
     * refresher that throws cannot leave it stuck at true.
     */
    private suspend fun refreshToken(requestVersion: Long): Boolean {
        return refreshMutex.withLock {
            // If token changed while waiting for refresh lock, another request already refreshed it.
            if (tokenVersion != requestVersion) {
                SdkLogger.debug("✅ Token already refreshed by another request, retrying...")
                return@withLock true
            }

            SdkLogger.warn("⚠️ Token expired (401), attempting refresh...")
            refreshing = true
            try {
                val refreshed = tokenRefresher?.invoke() ?: false
                if (refreshed) {
                    tokenVersion += 1
                }
                refreshed
            } finally {
                refreshing = false
            }
        }
    }

    /**
     * Authorization is added only when authenticated is true and the token is not blank. For POST
     * and PUT, the body map is sent as JSON, and a null map gives a null body; other methods send
     * no body.
     */
    private fun buildRequest(url: URL, method: String, body: Map<String, Any?>?, authenticated: Boolean): Request {
        val builder = Request.Builder().url(url)

        builder.addHeader("Content-Type", "application/json")
        builder.addHeader("Accept", "application/json")

        if (authenticated) {
            tokenProvider?.invoke()
                ?.takeIf { it.isNotBlank() }
                ?.let { token ->
                    builder.addHeader("Authorization", "Bearer $token")
                }
        }

        if (method == "POST" || method == "PUT") {
            val requestBody = body?.let { gson.toJson(it).toRequestBody("application/json".toMediaType()) }
            builder.method(method, requestBody)
        } else {
            builder.method(method, null)
        }

        return builder.build()
    }
}
