/*
 * Describes a screen to track; validate() checks the name length and then each parameter key and
 * value through InputValidator, and is declared to throw WTParametersValidationException.
 */
package io.elbevia.sdk.core.models

import io.elbevia.sdk.core.internal.InputValidator
import io.elbevia.sdk.core.utils.utils.WTParametersValidationException

data class WTScreen(
    val name: String,
    val type: WTScreenType = WTScreenType.OTHER,
    val displayName: String? = null,
    val trigger: String? = null,
    val params: Map<String, WTParam>? = null
) {
    /**
     * Declared outside the constructor, so it is left out of the data-class equals, hashCode, copy
     * and toString.
     */
    var isAuto: Boolean = false

    @Throws(WTParametersValidationException::class)
    fun validate() {
        InputValidator.validateName(name, SCREEN_NAME_MAX_LENGTH)

        // A null params map skips the key and value checks entirely.
        params?.forEach { (key, value) ->
            InputValidator.validateKey(key)
            InputValidator.validateValue(value.valueItem)
        }
    }

    companion object {
        private const val SCREEN_NAME_MAX_LENGTH = 150
        private const val SCREEN_KEY_MAX_LENGTH = 50
        private const val SCREEN_VALUE_MAX_LENGTH = 100
    }
}
