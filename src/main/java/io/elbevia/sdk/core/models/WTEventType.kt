/*
 * Separates plain events from revenue events, which carry an amount and currency.
 */
package io.elbevia.sdk.core.models

enum class WTEventType {
    DEFAULT,
    REVENUE
}
