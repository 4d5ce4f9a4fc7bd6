/*
 * Suspending task that reruns authentication on the given SdkInitializer.
 */
package io.elbevia.sdk.core.internal

private class AuthRetryTask(val owner: SdkInitializer) {

    suspend fun run() {
        owner.authenticate()
    }
}
