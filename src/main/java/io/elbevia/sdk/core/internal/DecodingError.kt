/*
 * Response-decoding failure carrying the cause message; always marked retryable.
 */
package io.elbevia.sdk.core.internal

data class DecodingError(val message: String?) : SdkError() {
    override fun getIdentifier(): String = "Failed to decode the response: $message"
    override fun isLimited(): Boolean = true
}
