/*
 * Describes a failed HTTP response as an SdkError, classifying its status code as retryable and
 * exposing the message as its description.
 */
package io.elbevia.sdk.core.internal

data class HttpError(
    private val message: String?,
    val errorStatusCode: Int,
    val retryAfterMs: Long?
) : SdkError() {
    // Constructor for authentication errors
    constructor() : this("Authentication error, Token refresh failed", 401, null)

    /**
     * A null message becomes the text "null".
     */
    private val messageText: String = message.toString()

    /**
     * For example, 503 and 429 give true and 404 gives false.
     */
    private val retryable: Boolean = when {
        errorStatusCode >= 500 -> true  // Server errors
        errorStatusCode == 408 -> true  // Request timeout
        errorStatusCode == 429 -> true  // Rate limited
        errorStatusCode == 401 -> true  // Authentication error
        else -> false                   // Other client errors
    }

    override fun isRetryable(): Boolean = retryable
    override fun getDescription(): String = messageText
}
