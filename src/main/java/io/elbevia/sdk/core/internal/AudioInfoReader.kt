/*
 * Reads the music volume as a percentage of its maximum, along with the output sample rate.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import android.media.AudioManager

internal object AudioInfoReader {
    fun getAudioInfo(context: Context): AudioInfo {
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Multiplying before dividing keeps integer precision: level 7 of max 15 gives 700 / 15 =
        // 46.
        val volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
        val volume = volumeLevel / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The property is a string, so "48000" becomes 48000, while a missing or non-numeric value
        // gives null.
        val outputSampleRate = audioManager.getProperty(
            AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE
        )?.toDoubleOrNull()?.toInt()
        return AudioInfo(volume, outputSampleRate)
    }
}
