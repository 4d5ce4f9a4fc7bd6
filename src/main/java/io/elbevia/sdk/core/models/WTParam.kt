/*
 * Wraps a parameter value that the constructors limit to a String, Double or Boolean, and takes
 * its equality and hashing from the wrapped value.
 */
package io.elbevia.sdk.core.models

class WTParam {
    internal val valueItem: Any

    constructor(value: String) {
        valueItem = value
    }

    constructor(value: Double) {
        valueItem = value
    }

    constructor(value: Boolean) {
        valueItem = value
    }

    fun value(): Any = valueItem

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WTParam) return false
        return valueItem == other.valueItem
    }

    override fun hashCode(): Int {
        return valueItem.hashCode()
    }
}
