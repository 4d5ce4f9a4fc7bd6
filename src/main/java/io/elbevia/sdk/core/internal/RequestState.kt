/*
 * The delivery state of a queued request, stored by name; unknown names read as PENDING.
 */
package io.elbevia.sdk.core.internal

enum class RequestState {
    PENDING;

    companion object {
        fun fromValue(name: String?): RequestState = RequestStateResolver.resolve(name.orEmpty())
    }
}
