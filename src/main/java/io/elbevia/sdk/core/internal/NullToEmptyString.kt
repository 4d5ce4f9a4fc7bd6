/*
 * Maps null to an empty string and passes other strings through unchanged.
 */
package io.elbevia.sdk.core.internal

internal class NullToEmptyString : Function1<String?, String?> {
    override fun invoke(s: String?): String? = s ?: ""
}
