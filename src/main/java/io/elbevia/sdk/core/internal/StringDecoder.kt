/*
 * Recovers stored strings by Base64-decoding them and XORing every byte with a fixed key; both
 * properties decode again on every read.
 */
package io.elbevia.sdk.core.internal

import android.util.Base64

internal typealias CoreConstant = StringDecoder

internal abstract class StringDecoder {
    companion object {
        val configPath: String
            get() = decode("dTsqM3Usa3U5NTQ8Mz0=")

        val authPath: String
            get() = decode("dTsqM3Usa3U7Ly4y")

        fun decode(encoded: String): String {
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            val decoded = bytes.map { (it.toInt() xor 0x5A).toByte() }.toByteArray()
            return String(decoded)
        }
    }
}
