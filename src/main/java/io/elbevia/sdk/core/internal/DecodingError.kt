/*
 * Response-decoding failure carrying the cause message; always marked retryable.
 */
package io.elbevia.sdk.core.internal

data class DecodingError(val message: String?) : SdkError() {
    override val errorMessage: String = "Failed to decode the response: $message"
    override val retryable: Boolean = true
}
