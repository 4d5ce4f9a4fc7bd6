/*
 * Marks a failed outcome that carries the SdkError behind it.
 */
package io.elbevia.sdk.core.internal

data class Failure(val error: SdkError) : BaseMarker()
