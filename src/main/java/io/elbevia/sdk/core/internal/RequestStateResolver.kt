/*
 * Turns a stored state name into a RequestState, defaulting to PENDING.
 */
package io.elbevia.sdk.core.internal

internal object RequestStateResolver {
    fun resolve(name: String): RequestState =
        RequestState.values().firstOrNull { it.name == name } ?: RequestState.PENDING
}
