/*
 * Stand-in for the maker's optional OAID plug-in (io.elbevia.sdk.oaid), which is served nowhere.
 * Written for this repository from the SDK's calls: the result of WTOaidUtils.getOaidInfo, whose
 * four fields OaidInfoFetcher reads.
 */
package io.elbevia.sdk.oaid

/** [oaid] is null when the device has none; [attempt] counts the provider queries made. */
class WTOaidInfo(
    val oaid: String?,
    val src: String,
    val trackingEnabled: Boolean,
    val attempt: Int,
)
