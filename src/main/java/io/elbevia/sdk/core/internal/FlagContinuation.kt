/*
 * Saved state that lets InstalledAppsCollector.setEnabled suspend and resume, re-entering that
 * method with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.elbevia.sdk.core.internal

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation state for [InstalledAppsCollector.setEnabled].
 */
internal class FlagContinuation(
    val owner: InstalledAppsCollector,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var owner2: InstalledAppsCollector? = null
    var returnValue: Result<Any?> = Result.success(null)
    /**
     * The resume point. Its high bit is set on each resumption while the low bits are kept.
     */
    var label: Int = 0

    // Store the result, set the label's high bit to mark a resumption,
    // then re-enter setEnabled
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.returnValue = result
        this.label = this.label or Int.MIN_VALUE
        // The resumed call always passes false as the flag argument, whatever value started the
        // original call.
        return owner.setEnabled(false, this)
    }
}
