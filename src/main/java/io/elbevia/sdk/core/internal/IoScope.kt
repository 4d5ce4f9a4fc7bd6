/*
 * Shared scope for background work on the IO dispatcher. The SupervisorJob keeps one failing child
 * from cancelling its siblings, and uncaught exceptions go to CrashLogHandler.
 */
package io.elbevia.sdk.core.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object IoScope : CoroutineScope {
    private val job: CompletableJob = SupervisorJob()
    private val exceptionHandler = CrashLogHandler(CoroutineExceptionHandler.Key)

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job + exceptionHandler
}
