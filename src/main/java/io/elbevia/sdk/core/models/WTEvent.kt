/*
 * Describes an analytics event as a name, optional parameters and, for revenue events, an amount
 * and currency. The constructor is internal, so outside callers get instances only from the
 * companion factories, and neither factory validates anything. Callers must invoke validate, which
 * throws WTParametersValidationException when the name breaks the name limit or any parameter key
 * or value fails InputValidator.
 */
package io.elbevia.sdk.core.models

import io.elbevia.sdk.core.internal.InputValidator
import io.elbevia.sdk.core.utils.utils.WTParametersValidationException

class WTEvent internal constructor(
    internal val type: WTEventType,
    val name: String,
    val params: Map<String, WTParam>? = null,
    val revenue: Double?,
    val currency: RevenueCurrency?,
) {
    companion object {
        private const val EVENT_NAME_MAX_LENGTH = 50
        private const val EVENT_KEY_MAX_LENGTH = 50
        private const val EVENT_VALUE_MAX_LENGTH = 100

        /**
         * Static factory methods for creating WTEvent instances
         */
        @JvmStatic
        fun defaultEvent(
            name: String,
            params: Map<String, WTParam>? = null
        ): WTEvent {
            return WTEvent(
                type = WTEventType.DEFAULT,
                name = name,
                params = params,
                revenue = null,
                currency = null,
            )
        }

        @JvmStatic
        fun revenueEvent(
            name: String,
            currency: RevenueCurrency,
            amount: Double,
            params: Map<String, WTParam>? = null
        ): WTEvent {
            return WTEvent(
                type = WTEventType.REVENUE,
                name = name,
                params = params,
                revenue = amount,
                currency = currency,
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WTEvent) return false

        // Value equality over all five fields; params compare by map contents, so two events built
        // from equal maps are equal.
        return type == other.type &&
                name == other.name &&
                params == other.params &&
                revenue == other.revenue &&
                currency == other.currency
    }

    /**
     * Mixes the same fields as equals with the usual multiplier 31 and counts null fields as 0, so
     * events that are equal also hash alike.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (params?.hashCode() ?: 0)
        result = 31 * result + (revenue?.hashCode() ?: 0)
        result = 31 * result + (currency?.hashCode() ?: 0)
        return result
    }

    @Throws(WTParametersValidationException::class)
    fun validate() {
        InputValidator.validateName(name, EVENT_NAME_MAX_LENGTH)
        // Null params skip the loop entirely; each value is checked through getValueItem rather
        // than as the WTParam itself.
        params?.forEach { (key, value) ->
            InputValidator.validateKey(key)
            InputValidator.validateValue(value.valueItem)
        }
    }
}
