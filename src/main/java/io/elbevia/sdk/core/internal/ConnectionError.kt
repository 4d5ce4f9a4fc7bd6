/*
 * Network failure error carrying the underlying message; always marked retryable.
 */
package io.elbevia.sdk.core.internal

data class ConnectionError(val message: String?) : SdkError() {
    override fun getIdentifier(): String = "Network error: $message"
    override fun isLimited(): Boolean = true
}
