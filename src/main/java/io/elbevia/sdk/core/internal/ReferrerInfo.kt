/*
 * Holds install-referrer data whose Gson names map JSON keys such as click_time onto these
 * properties.
 */
package io.elbevia.sdk.core.internal

import com.google.gson.annotations.SerializedName

internal data class ReferrerInfo(
    @SerializedName("referrer") val referrer: String,
    @SerializedName("src") val src: String,
    @SerializedName("click_time") val clickTime: Long,
    @SerializedName("install_time") val installTime: Long
) {
    /**
     * Prints under the WTReferrerInfo name, not the class name.
     */
    override fun toString(): String =
        "WTReferrerInfo(referrer=$referrer, src=$src, clickTime=$clickTime, installTime=$installTime)"
}
