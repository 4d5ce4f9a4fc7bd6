/*
 * Holds one persisted SDK request, with @SerializedName fixing the stored JSON keys so that
 * renaming a Kotlin property does not change them. New requests come through the secondary
 * constructor, which assigns a random UUID and the current wall-clock time and leaves the retry
 * fields at their defaults: attempt 0, nextAttemptAt 0, PENDING state, schema 2. The state is
 * stored as its enum name and read back by getState.
 */
package io.elbevia.sdk.core.internal

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class RequestRecord(
    @SerializedName("id")
    val id: String,
    @SerializedName("type")
    val endpoint: RequestType,
    @SerializedName("parameters")
    val parameters: HashMap<String, Any>,
    @SerializedName("timestamp")
    val timestamp: Long,
    /**
     * Number of delivery attempts already made.
     */
    @SerializedName("attempt")
    val attempt: Int = 0,
    @SerializedName("next_attempt_at")
    val nextAttemptAt: Long = 0,
    @SerializedName("state")
    val stateName: String = RequestState.PENDING.name,
    @SerializedName("last_error")
    val lastError: String? = null,
    /**
     * SDK version present when this request record was first created.
     */
    @SerializedName("sdk_version_at_create")
    val sdkVersionAtCreate: String? = null,
    /**
     * Persisted schema version.
     */
    @SerializedName("schema")
    val schema: Int = 2
) {
    /**
     * Maps the locally persisted [stateName] back to a [RequestState].
     * Unknown values fall back to PENDING.
     */
    fun getState(): RequestState = RequestStateResolver.resolve(stateName)

    val requestId: String get() = id
    val params: HashMap<String, Any> get() = parameters
    val state: String get() = stateName
    val schemaVersion: Int get() = schema

    constructor(endpoint: RequestType, parameters: HashMap<String, Any>) : this(
        id = UUID.randomUUID().toString(),
        endpoint = endpoint,
        parameters = parameters,
        timestamp = System.currentTimeMillis()
    )
}
