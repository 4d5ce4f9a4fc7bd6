/*
 * Copies caller params into a new map and adds wise_id and request_id, leaving the input map
 * unchanged.
 */
package io.elbevia.sdk.core.internal

internal object RequestParamsBuilder {

    /**
     * Builds final request params with injected values.
     */
    fun buildRequestParams(
        params: HashMap<String, Any?>, storage: PreferenceStore, requestId: String
    ): HashMap<String, Any?> {
        // Copy first; the injected keys then overwrite any same-named keys from params.
        val result = HashMap<String, Any?>(params)

        // wise_id from storage, skipped when blank
        storage.wiseId?.takeIf { it.isNotBlank() }?.let {
            result["wise_id"] = it
        }

        // request_id is always added
        result["request_id"] = requestId

        return result
    }
}
