/*
 * Holds the volume as a whole percentage and the output sample rate, which is null when
 * unavailable.
 */
package io.elbevia.sdk.core.internal

internal data class AudioInfo(val volume: Int, val sampleRate: Int?)
