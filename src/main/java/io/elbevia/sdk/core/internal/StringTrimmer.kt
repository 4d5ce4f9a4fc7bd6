/*
 * Function object that trims leading and trailing whitespace, usable wherever a (String) -> String
 * is expected.
 */
package io.elbevia.sdk.core.internal

internal object StringTrimmer : (String) -> String {
    override fun invoke(it: String) = it.trim()
}
