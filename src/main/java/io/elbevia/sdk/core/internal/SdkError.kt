/*
 * Names under which callers reach IdentifierSource, the base of every request error: isLimited()
 * tells whether it may be retried, getIdentifier() carries its message.
 */
package io.elbevia.sdk.core.internal

typealias SdkError = IdentifierSource
typealias WTError = IdentifierSource
