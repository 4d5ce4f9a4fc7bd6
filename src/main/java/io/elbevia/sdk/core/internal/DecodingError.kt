/*
 * Response-decoding failure carrying the cause message; always marked retryable.
 */
package io.elbevia.sdk.core.internal

data class DecodingError(val message: String?) : SdkError() {
    override fun getDescription(): String = "Failed to decode the response: $message"
    override fun isRetryable(): Boolean = true
}
