/*
 * Turns raw audio buffers into a level meter. updateSamples adds each buffer's sum of squares to a
 * short window and to a session total. Once the window holds about a tenth of a second of samples,
 * its dB RMS is clipped to -50..0, scaled to 0-100 and posted to the listener, and the window
 * restarts. The session total lasts until reset(), and computeFinalDbRMS() turns it into the
 * figure that getFinalRMS() returns.
 */
package com.tornevan.handheldamrchina.audio

import android.os.Handler
import com.tornevan.handheldamrchina.Logger
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.ShortBuffer

class NoiseMeter(sampleRate: Int) {
    companion object {

        const val UPPER_CLIP = 0F
        const val LOWER_CLIP = -50F

        const val UPPER_DB_THRESHOLD = -15F
        const val LOWER_DB_THRESHOLD = -35F

        /**
         * The result is in dB relative to full scale for samples normalized to -1..1, so a steady
         * amplitude of 0.1 gives 20*log10(0.1) = -20. Silence gives negative infinity, and zero
         * samples give NaN.
         */
        fun computeRMS(totalSquaredSamples: Double, numSamples: Int): Double {
            return 20 * Math.log10(Math.sqrt(totalSquaredSamples/numSamples))
        }
    }

    private var listener: OnMeterUpdateListener? = null

    private var sumSquareSamples = 0.0
    private var sumCurrentSamples = 0.0
    private var numCurrentSamples = 0

    private var totalNumSamples = 0
    private var finalDbRMS = 0.0

    // We'll update the fader approximately every 100 ms
    private val numSamplesPerMs = sampleRate/10

    /**
     * It is created without a Looper argument, so it binds to the Looper of the thread that
     * constructs the meter. Listener updates run on that thread, so construction needs a thread
     * that has a Looper.
     */
    private val mHandler = Handler()

    init {
        reset()
    }

    /**
     * Widths other than 8, 16 or 32 bits are ignored. Each path takes limit() as the sample count
     * and reads with relative gets, which advances the buffer's position.
     */
    fun onAudioDataReceived(buffer: ByteBuffer, sampleWidth: Int) {
        when (sampleWidth) {
            8 -> onAudioDataReceived(buffer)
            16 -> onAudioDataReceived(buffer.asShortBuffer())
            32 -> onAudioDataReceived(buffer.asFloatBuffer())
            else -> {}
        }
    }

    private fun onAudioDataReceived(buffer: FloatBuffer) {
        val bufferSize = buffer.limit()

        var currentSumSamples = 0.0
        for (i in 0 until bufferSize) {
            val current = buffer.get()
            currentSumSamples += (current*current).toDouble()
        }
        updateSamples(currentSumSamples, bufferSize)
    }

    private fun onAudioDataReceived(buffer: ShortBuffer) {
        val bufferSize = buffer.limit()

        var currentSumSamples = 0.0
        for (i in 0 until bufferSize) {
            // Dividing by 32768 puts 16-bit samples on the same -1..1 scale; -32768 maps to
            // exactly -1.0.
            val current = (buffer.get() / 32768.0).toFloat()
            currentSumSamples += (current*current).toDouble()
        }
        updateSamples(currentSumSamples, bufferSize)
    }

    private fun onAudioDataReceived(buffer: ByteBuffer) {
        val bufferSize = buffer.limit()

        var currentSumSamples = 0.0
        for (i in 0 until bufferSize) {
            // convert unsigned 8-bit sample to a signed value around zero
            val unsigned = buffer.get().toInt() and 0xff
            val blockVal = (unsigned - 128).toShort()
            // This maps 0 to -1.0 and 255 to 127/128.
            val v = (blockVal / 128.0).toFloat()

            currentSumSamples += (v*v).toDouble()
        }
        updateSamples(currentSumSamples, bufferSize)
    }

    private fun updateSamples(totalBuffSamples: Double, numBuffSamples: Int) {
        sumCurrentSamples += totalBuffSamples
        numCurrentSamples += numBuffSamples

        sumSquareSamples += totalBuffSamples
        totalNumSamples += numBuffSamples

        // At 44100 Hz the threshold is 4410 samples, about 100 ms of mono audio. A large buffer
        // can overshoot it and is still counted whole in this window.
        if (numCurrentSamples >= numSamplesPerMs) {
            //Convert to dB
            val currentDbRMS = computeRMS(sumCurrentSamples, numCurrentSamples).toFloat()
            var clippedDbRMS = currentDbRMS.coerceAtMost(UPPER_CLIP)
            clippedDbRMS = clippedDbRMS.coerceAtLeast(LOWER_CLIP)

            // Convert to a 0-100 scale
            val convertedVolume = (clippedDbRMS - LOWER_CLIP) / (UPPER_CLIP - LOWER_CLIP) * 100

            mHandler.post {
                listener?.onMeterUpdate(currentDbRMS, convertedVolume.toInt())
            }

            sumCurrentSamples = 0.0
            numCurrentSamples = 0
        }
    }

    fun reset() {
        sumSquareSamples = 0.0
        totalNumSamples = 0

        sumCurrentSamples = 0.0
        numCurrentSamples = 0

        // Drops meter updates that were posted but have not yet run, so none from before the reset
        // reach the listener.
        mHandler.removeCallbacksAndMessages(null)
    }

    fun computeFinalDbRMS() {
        finalDbRMS = computeRMS(sumSquareSamples, totalNumSamples)
        Logger.d("Final dB RMS value: $finalDbRMS")
    }

    fun getFinalRMS(): Double {
        return finalDbRMS
    }

    interface OnMeterUpdateListener {
        fun onMeterUpdate(dbRMS: Float, scaledDbRMS: Int)
    }

    fun setMeterListener(l: (dbRMS: Float, scaledDbRMS: Int) -> Unit) {
        listener = object : OnMeterUpdateListener {
            override fun onMeterUpdate(dbRMS: Float, scaledDbRMS: Int) {
                l(dbRMS, scaledDbRMS)
            }
        }
    }
}
