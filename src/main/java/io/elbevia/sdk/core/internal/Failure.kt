/*
 * Marks a failed outcome that carries the SdkError behind it.
 */
package io.elbevia.sdk.core.internal

typealias Failure = ApiResult.Failure
