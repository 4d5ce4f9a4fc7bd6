/*
 * Adapts SdkAuthService into a function value returning its stored auth token.
 */
package io.elbevia.sdk.core.internal

internal class AuthTokenProvider(private val manager: SdkAuthService) : () -> String? {
    override operator fun invoke(): String? {
        return manager.storage.authToken
    }
}
