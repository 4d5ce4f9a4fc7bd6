package io.elbevia.sdk.core.internal

import com.google.gson.annotations.SerializedName

/** Gson model carrying a deferred deep link. */
data class WTDeferredLookup(
    @SerializedName("deeplink") val deeplink: String
)
