/*
 * Keeps the suspended state of ScreenEvent.setEnabled; invokeSuspend stores the outcome and
 * re-enters setEnabled with false and this object, resuming from label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.elbevia.sdk.core.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state for ScreenEvent.setEnabled
class SyncContinuation(
    @JvmField val _this: ScreenEvent,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var savedEvent: ScreenEvent? = null

    var result: Any? = null

    var label: Int = 0

    public override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.result = `$result`.value
        // The top bit marks a resumption rather than a fresh call.
        this.label = this.label or Int.MIN_VALUE
        return _this.setEnabled(false, this as Continuation<Unit>)
    }
}
