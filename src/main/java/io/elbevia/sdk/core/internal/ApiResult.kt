/*
 * The outcome of a network call: Success with the decoded data, or Failure with the SdkError
 * behind it.
 */
package io.elbevia.sdk.core.internal

sealed class ApiResult<out T> : BaseMarker() {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Failure(val error: SdkError) : ApiResult<Nothing>()
}
