/*
 * Gson maps the JSON keys auth_token and wise_id onto these fields.
 */
package io.elbevia.sdk.core.internal

import com.google.gson.annotations.SerializedName

data class WTAuth(
    @SerializedName("auth_token")
    val authToken: String,
    @SerializedName("wise_id")
    val wiseId: String
)
