/*
 * Wraps one prepared OkHttp request as a suspend function value that a coroutine can run on a
 * RequestManager's client.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/**
 * Coroutine block that runs [request] synchronously on [holder]'s OkHttp client
 * and returns the response.
 */
internal class RequestCallLambda(
    val holder: RequestManager,
    val request: Request
) : suspend (CoroutineScope) -> okhttp3.Response {
    /**
     * execute() blocks the calling thread until the response arrives and throws on I/O failure;
     * the coroutine scope is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope): okhttp3.Response = holder.client.newCall(request).execute()
}
