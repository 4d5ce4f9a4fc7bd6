/*
 * Network failure error carrying the underlying message; always marked retryable.
 */
package io.elbevia.sdk.core.internal

data class ConnectionError(val message: String?) : SdkError() {
    override val errorMessage: String = "Network error: $message"
    override val retryable: Boolean = true
}
