/*
 * Marks a successful outcome that carries an optional, untyped result value.
 */
package io.elbevia.sdk.core.internal

data class Success(val data: Any?) : BaseMarker()
