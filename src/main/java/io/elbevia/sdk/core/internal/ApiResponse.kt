/*
 * The server's reply: a message and the result element that each caller parses.
 */
package io.elbevia.sdk.core.internal

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ApiResponse(
    @SerializedName("message")
    val message: String?,
    @SerializedName("result")
    val result: JsonElement?
)
