/*
 * Holds the saved state that lets flushPendingScreens suspend and later resume where it stopped,
 * re-entering that method with this object each time.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.elbevia.sdk.core.internal

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation state for [TrackingResolver.flushPendingScreens].
 */
internal class ContinuationState(
    val tracker: TrackingResolver,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var savedTracker: TrackingResolver? = null
    var consent: Any? = null
    var returnValue: Result<Any?> = Result.success(null)
    /**
     * The resume point. The OR with Int.MIN_VALUE keeps the low bits, so label 1 becomes
     * Int.MIN_VALUE + 1.
     */
    var label: Int = 0

    // Store the result, set the label's high bit to mark a resumption,
    // then re-enter flushPendingScreens
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.returnValue = result
        this.label = this.label or Int.MIN_VALUE
        return tracker.flushPendingScreens(this)
    }
}
