/*
 * Holds one advertising-ID lookup result, serialized under the short JSON names given by
 * SerializedName and printed with all four fields.
 */
package io.elbevia.sdk.core.internal

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class AdIdInfo(
  @SerializedName("id") val adId: String?,
  @SerializedName("src") val source: String,
  @SerializedName("tracking_enabled") val trackingEnabled: Boolean,
  @SerializedName("attempt") val attempt: Int,
) {
  override fun toString(): String =
    "WTAdIdInfo(id=$adId, src=$source, trackingEnabled=$trackingEnabled, attempt=$attempt)"
}
