package com.tornevan.handheldamrchina.audio

import android.media.AudioFormat

/**
 * Generic configuration of audio files including their audio codec format, sample rate, sample width,
 * channel count and .wav file type.
 *
 * @param sampleRate The number of samples of audio carried per second
 * @param sampleWidth Possible values: 8/16/32 for PCM8/PCM16/PCM float
 * @param channelCount 1 or 2
 * @param format Possible values: "wav"
 */
class AudioConfig(
    val sampleRate: Int,
    val sampleWidth: Int,
    val channelCount: Int,
    val format: String = "wav"
) {
    /**
     * Determines the used encoding format value.
     * Encoding determines size of a recorded sample and possible amplitude values.
     * Unknown sample widths fall back to 16 bit.
     */
    val encodingFormat: Int
        get() = when (sampleWidth) {
            // A width of 8 gives unsigned 8-bit PCM. Note that 24 or any other value silently
            // records as 16-bit.
            8 -> AudioFormat.ENCODING_PCM_8BIT
            // A width of 32 means float samples, not 32-bit integers.
            32 -> AudioFormat.ENCODING_PCM_FLOAT
            else -> AudioFormat.ENCODING_PCM_16BIT
        }

    /**
     * Determine number of channels
     */
    // Determines the used number of audio channels for recording.
    val recorderChannelConfig: Int
        get() = if (channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
    // Determines the number of audio channels passed over to the player.
    val playerChannelConfig: Int
        get() = if (channelCount == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
}
