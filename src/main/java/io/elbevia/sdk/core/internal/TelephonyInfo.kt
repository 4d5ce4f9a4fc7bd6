/*
 * Holds telephony identifiers read by TelephonyInfoReader; any field may be null.
 */
package io.elbevia.sdk.core.internal

data class TelephonyInfo(
    val imei: String?,
    val simSerialNumber: String?,
    val meid: String?
)
