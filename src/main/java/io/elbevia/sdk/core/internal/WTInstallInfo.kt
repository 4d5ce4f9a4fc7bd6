/*
 * Install record read by Gson: an attempt counter plus installed and updated timestamps held as
 * Long.
 */
package io.elbevia.sdk.core.internal

import com.google.gson.annotations.SerializedName

internal data class WTInstallInfo(
    @SerializedName("attempt")
    val attempt: Int,
    @SerializedName("installed_at")
    val installedAt: Long,
    @SerializedName("updated_at")
    val updatedAt: Long,
)
