/*
 * Network failure error carrying the underlying message; always marked retryable.
 */
package io.elbevia.sdk.core.internal

data class ConnectionError(val message: String?) : SdkError() {
    override fun getDescription(): String = "Network error: $message"
    override fun isRetryable(): Boolean = true
}
