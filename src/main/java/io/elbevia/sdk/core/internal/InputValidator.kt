/*
 * Checks user-supplied keys, values and names before they are accepted, throwing
 * WTParametersValidationException on the first broken rule. Each validator tests emptiness or
 * length first, then a reserved word for keys, then calls containsInjection. That method matches
 * SQL and script patterns and a few control characters, and it also checks the URL-decoded form of
 * the input.
 */
package io.elbevia.sdk.core.internal

import io.elbevia.sdk.core.utils.utils.WTParametersValidationException
import java.net.URLDecoder

abstract class InputValidator {
    companion object {
        fun validateKey(key: String) {
            // Checks run in order, so a 60-character key reports the length error even if it would
            // also match a pattern.
            val maxKeyLength = 50

            if (key.isEmpty()) {
                throw WTParametersValidationException("Key must be a non-empty string")
            }
            if (key.length > maxKeyLength) {
                throw WTParametersValidationException("Key length must not exceed $maxKeyLength characters")
            }
            if (key == "no_parameters") {
                throw WTParametersValidationException("Key cannot be 'no_parameters'")
            }
            if (containsInjection(key)) {
                throw WTParametersValidationException("Key '$key' is not valid. Please use different characters")
            }
        }

        fun validateValue(value: Any) {
            val maxValueLength = 100
            // Length is measured on toString, so non-string values are limited by their text form;
            // for example, 3.0 counts as three characters.
            val valueStr = value.toString()
            if (valueStr.length > maxValueLength) {
                throw WTParametersValidationException("Value length must not exceed $maxValueLength characters")
            }
            if (containsInjection(valueStr)) {
                throw WTParametersValidationException("Value '$value' is not valid. Please use different characters")
            }
        }

        /**
         * The limit comes from the caller, and an empty name fails before the length check.
         */
        fun validateName(name: String, maxLength: Int) {
            if (name.isEmpty()) {
                throw WTParametersValidationException("Name must be a non-empty string")
            }

            if (name.length > maxLength) {
                throw WTParametersValidationException("Name length must not exceed $maxLength characters")
            }

            if (containsInjection(name)) {
                throw WTParametersValidationException("Name '$name' is not valid. Please use different characters")
            }
        }

        /**
         * Returns true if any SQL or XSS pattern or forbidden character appears anywhere in the
         * input. Matching ignores case and accepts partial hits, so 'select name from list' is
         * flagged.
         */
        fun containsInjection(input: String): Boolean {
            // SQL Injection Patterns
            val sqlPatterns = listOf(
                Regex("\\bSELECT\\b.+\\bFROM\\b", RegexOption.IGNORE_CASE),
                Regex("\\bINSERT\\s+INTO\\b", RegexOption.IGNORE_CASE),
                Regex("\\bUPDATE\\b.+\\bSET\\b", RegexOption.IGNORE_CASE),
                Regex("\\bDELETE\\s+FROM\\b", RegexOption.IGNORE_CASE),
                Regex("\\bDROP\\s+(TABLE|DATABASE|INDEX|VIEW)\\b", RegexOption.IGNORE_CASE),
                Regex("\\bCREATE\\s+(TABLE|DATABASE|INDEX|VIEW)\\b", RegexOption.IGNORE_CASE),
                Regex("\\bALTER\\s+TABLE\\b", RegexOption.IGNORE_CASE),
                Regex("\\bUNION\\s+(ALL\\s+)?SELECT\\b", RegexOption.IGNORE_CASE),
                Regex("\\bEXEC(UTE)?\\s*\\(", RegexOption.IGNORE_CASE),
                Regex("--\\s", RegexOption.IGNORE_CASE),
                Regex("/\\*.*\\*/", RegexOption.IGNORE_CASE),
                Regex("\\b(OR|AND)\\b\\s+\\d+\\s*=\\s*\\d+", RegexOption.IGNORE_CASE),
                Regex("(\"|')\\s*(OR|AND|UNION|SELECT|INSERT|UPDATE|DELETE)", RegexOption.IGNORE_CASE),
                Regex("(sleep\\(|waitfor\\s+delay)", RegexOption.IGNORE_CASE)
            )

            // XSS Patterns
            val xssPatterns = listOf(
                Regex("<script[^>]*>.*?</script>", RegexOption.IGNORE_CASE),
                Regex("javascript:", RegexOption.IGNORE_CASE),
                Regex("on(load|click|error|focus|blur|change|submit|mouseover|keyup|keydown)\\s*=", RegexOption.IGNORE_CASE),
                Regex("<iframe[^>]*>.*?</iframe>", RegexOption.IGNORE_CASE),
                Regex("<object[^>]*>.*?</object>", RegexOption.IGNORE_CASE),
                Regex("<embed[^>]*>", RegexOption.IGNORE_CASE),
                Regex("vbscript:", RegexOption.IGNORE_CASE),
                Regex("expression\\s*\\(", RegexOption.IGNORE_CASE),
                Regex("<svg[^>]*on\\w+\\s*=", RegexOption.IGNORE_CASE),
                Regex("data:text/html", RegexOption.IGNORE_CASE)
            )

            // Forbidden Characters
            val forbiddenChars = listOf('\u0000', '\u0008', '\u001A')

            // Check against all patterns
            if (sqlPatterns.any { it.containsMatchIn(input) }) return true
            if (xssPatterns.any { it.containsMatchIn(input) }) return true
            // The listed characters are NUL, backspace and SUB, and each is matched anywhere in
            // the string.
            if (forbiddenChars.any { input.contains(it) }) return true

            // Decoded inputs check
            return try {
                // URLDecoder also turns + into a space, so 'a+b' decodes to 'a b' and is checked
                // again.
                // A % that starts no valid escape is read as itself, so a malformed escape such as
                // a trailing % does not keep the rest of the text from being decoded.
                val decodedInput =
                    URLDecoder.decode(input.replace(Regex("%(?![0-9a-fA-F]{2})"), "%25"), "UTF-8")
                // Recursion repeats only while decoding changes the text: javascript%253A decodes
                // to javascript%3A, then to javascript:, which is flagged, and the recursion then
                // stops.
                if (decodedInput != input) containsInjection(decodedInput) else false
            } catch (e: Exception) {
                // Decoding that still fails reports the input as containing no injection.
                false
            }
        }
    }
}
