/*
 * Suspending task that reruns authentication on the given SdkInitializer.
 */
package io.elbevia.sdk.core.internal

private class RetryContinuation2(val owner: SdkInitializer) {

    suspend fun run() {
        owner.authenticate()
    }
}
