/*
 * Keeps the suspended state of TrackingResolver.submitSdkClicks; invokeSuspend stores the outcome
 * and re-enters that function with this object, which resumes from label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.elbevia.sdk.core.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state for TrackingResolver.submitSdkClicks
class SenderContinuation(
    @JvmField val _this: TrackingResolver,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var savedResolver: TrackingResolver? = null

    var result: Any? = null

    var label: Int = 0

    public override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.result = `$result`.value
        // Setting the top bit marks a resumption rather than a fresh call.
        this.label = this.label or Int.MIN_VALUE
        return _this.submitSdkClicks(this as Continuation<Unit>)
    }
}
