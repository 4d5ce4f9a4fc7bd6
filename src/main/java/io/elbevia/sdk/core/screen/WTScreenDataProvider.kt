/*
 * Contract for supplying a screen's name, display name and parameter map.
 */
package io.elbevia.sdk.core.screen

import io.elbevia.sdk.core.models.WTParam

interface WTScreenDataProvider {
    fun provideScreenName(): String
    fun provideScreenDisplayName(): String
    fun provideScreenParams(): Map<String, WTParam>
}
