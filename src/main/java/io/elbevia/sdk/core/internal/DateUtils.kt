/*
 * Formats a Date as ISO 8601 text with milliseconds and a numeric zone offset, using the US
 * locale.
 */
package io.elbevia.sdk.core.internal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object DateUtils {
    fun formatIso8601(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ", Locale.US).format(date)
}
