/*
 * Works as a Function1 mapper. A negative byte prints as its unsigned value, so -1 gives ff and 10
 * gives 0a.
 */
package io.elbevia.sdk.core.internal

/** Formats a byte as two lowercase hex digits. */
object ByteToHexFormatter : Function1<Byte, String> {
    override fun invoke(value: Byte): String {
        return String.format(
            "%02x",
            value
        )
    }
}
