/*
 * Adapts SdkAuthService into a suspend function value returning authenticate()'s result.
 */
package io.elbevia.sdk.core.internal

internal class CoreSessionLambda(private val manager: SdkAuthService) :
    suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return manager.authenticate()
    }
}
