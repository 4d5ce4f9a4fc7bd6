/*
 * Marks a successful outcome that carries an optional, untyped result value.
 */
package io.elbevia.sdk.core.internal

typealias Success<T> = ApiResult.Success<T>
