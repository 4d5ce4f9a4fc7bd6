/*
 * Stand-in for the maker's optional OAID plug-in (io.elbevia.sdk.oaid), which is served nowhere.
 * Written for this repository from the SDK's calls (internal/OaidInfoFetcher.kt): it reads the OAID
 * from one vendor's public provider (vivo's content provider), logs through the given
 * CustomLogger, and reports a null OAID when the device has none.
 */
package io.elbevia.sdk.oaid

import android.content.Context
import android.net.Uri
import io.elbevia.sdk.oaid.utils.CustomLogger
import io.elbevia.sdk.oaid.utils.LogLevel

object WTOaidUtils {
    private const val PROVIDER = "com.vivo.vms.IdProvider"
    private val OAID_URI: Uri = Uri.parse("content://$PROVIDER/IdentifierId/OAID")
    private const val VALUE_COLUMN = "value"
    private const val MAX_ATTEMPTS = 3

    /** An all-zero OAID means the user has limited tracking. */
    private const val ZERO_OAID = "00000000-0000-0000-0000-000000000000"

    /**
     * Blocking provider query; call it off the main thread. A failed query is tried again, up to
     * [MAX_ATTEMPTS] times; a missing provider or empty answer is final and gives a null OAID.
     */
    fun getOaidInfo(context: Context, logger: CustomLogger): WTOaidInfo {
        var attempt = 0
        while (attempt < MAX_ATTEMPTS) {
            attempt++
            val oaid = try {
                readOaid(context)
            } catch (e: Exception) {
                logger.log(LogLevel.WARNING, "Reading the OAID from $PROVIDER failed (attempt $attempt)", e)
                continue
            }
            logger.log(LogLevel.DEBUG, if (oaid == null) "No OAID from $PROVIDER" else "OAID read from $PROVIDER", null)
            return WTOaidInfo(oaid, PROVIDER, oaid != null && oaid != ZERO_OAID, attempt)
        }
        return WTOaidInfo(null, PROVIDER, false, attempt)
    }

    private fun readOaid(context: Context): String? =
        context.contentResolver.query(OAID_URI, null, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(VALUE_COLUMN)
            if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
        }?.takeIf { it.isNotEmpty() }
}
