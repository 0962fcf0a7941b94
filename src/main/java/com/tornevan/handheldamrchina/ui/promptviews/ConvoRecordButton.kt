/*
 * Wraps a record button and its speaker indicator label so callers can switch the recording look,
 * visibility and enabled state from one place. Visibility changes apply to both views, while
 * enable and disable touch only the button.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.widget.TextView
import com.tornevan.handheldamrchina.R
import java.lang.ref.WeakReference

class ConvoRecordButton(
    context: Context?,
    val button: AppCompatButton,
    private val speakerIndicator: TextView
) {
    /**
     * Held weakly so this helper doesn't keep the context alive; once it is collected,
     * updateBackground does nothing.
     */
    private val contextRef = WeakReference(context)

    fun updateBackground(recording: Boolean) {
        contextRef.get()?.let {
            if (recording) {
                button.background = ResourcesCompat.getDrawable(it.resources, R.drawable.button_stop_recording_rounded, null)
            } else {
                button.background = ResourcesCompat.getDrawable(it.resources, R.drawable.button_start_recording_rounded, null)
            }
        }
    }

    fun hide() {
        // INVISIBLE keeps the views' layout space, so nearby views don't shift.
        button.visibility = View.INVISIBLE
        speakerIndicator.visibility = View.INVISIBLE
    }

    fun show() {
        button.visibility = View.VISIBLE
        speakerIndicator.visibility = View.VISIBLE
    }

    fun enable() {
        button.isEnabled = true
    }

    fun disable() {
        button.isEnabled = false
    }
}
