/*
 * Keeps the suspended state of SdkInitializer.fetchConfig; invokeSuspend stores the outcome and
 * re-enters fetchConfig with a null first argument and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.elbevia.sdk.core.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state for SdkInitializer.fetchConfig
class FlusherContinuation(
    @JvmField val _this: SdkInitializer,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var savedInitializer: SdkInitializer? = null

    var result: Any? = null

    var label: Int = 0

    public override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.result = `$result`.value
        // The top bit marks a resumption rather than a fresh call.
        this.label = this.label or Int.MIN_VALUE
        return _this.fetchConfig(null, this as Continuation<Unit>)
    }
}
