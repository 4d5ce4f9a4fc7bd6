/*
 * Adapts SdkAuthService into a suspend function value that authenticates again, true on success.
 */
package io.elbevia.sdk.core.internal

internal class AuthTokenRefresher(private val manager: SdkAuthService) :
    suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        return manager.authenticate() is ApiResult.Success
    }
}
