/*
 * Fallback SdkError whose identifier embeds the message text, which reads "null" when message is
 * null.
 */
package io.elbevia.sdk.core.internal

/** Any other error; never limited. */
internal data class UnknownError(
    val message: String?,
    val errorStatusCode: Int? = null,
) : SdkError() {
    override fun isLimited(): Boolean = false
    override fun getIdentifier(): String = "Unknown Error: $message"
}
