/*
 * Fallback SdkError whose description embeds the message text, which reads "null" when message is
 * null.
 */
package io.elbevia.sdk.core.internal

/** Any other error; never retried. */
internal data class UnknownError(
    val message: String?,
    val errorStatusCode: Int? = null,
) : SdkError() {
    override fun isRetryable(): Boolean = false
    override fun getDescription(): String = "Unknown Error: $message"
}
