/*
 * Selects between the sandbox and production environments.
 */
package io.elbevia.sdk.core.models

enum class WTUserEnvironment {
    SANDBOX, PRODUCTION
}
