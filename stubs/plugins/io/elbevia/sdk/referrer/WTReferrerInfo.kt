/*
 * Stand-in for the maker's optional referrer plug-in (io.elbevia.sdk.referrer), which is served
 * nowhere. Written for this repository from the SDK's calls: the result of
 * WTInstallReferrer.getInstallReferrer, whose four fields ReferrerService reads.
 */
package io.elbevia.sdk.referrer

/** [clickTime] and [installTime] are in milliseconds since the epoch. */
class WTReferrerInfo(
    val referrer: String,
    val src: String,
    val clickTime: Long,
    val installTime: Long,
)
