/*
 * Shows a noise level as a tinted progress bar and a status label. postData sorts the raw dB value
 * into three bands and colors both views; reset clears the bar and the text.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.widget.ProgressBar
import android.widget.TextView

class NoiseMeterView(
    private val meterBar: ProgressBar,
    private val meterText: TextView
) {
    fun postData(dbRMS: Float, scaledDbRMS: Int) {
        val color: Int
        val status: String
        // Above -15 dB is HIGH and red, below -35 dB is LOW and blue, and the range between, ends
        // included, is OK and green; for example, -20.0 gives "OK (-20.00 dB)".
        when {
            dbRMS > -15.0f -> {
                // Red = Too Loud
                color = Color.RED
                status = "HIGH"
            }
            dbRMS < -35.0f -> {
                // Blue = Too Quiet
                color = Color.BLUE
                status = "LOW"
            }
            else -> {
                // Green = Ok
                color = Color.GREEN
                status = "OK"
            }
        }
        with(meterBar) {
            (progressDrawable as LayerDrawable).getDrawable(1)
                .setColorFilter(color, PorterDuff.Mode.SRC_IN)
            progress = scaledDbRMS
        }
        meterText.text = String.format("%s (%.2f dB)", status, dbRMS)
        with(meterText) {
            setTextColor(color)
        }
    }

    fun reset() {
        with(meterBar) {
            progress = 0
        }
        with(meterText) {
            text = null
        }
    }
}
