/*
 * Sets up an Anko alert as non-cancelable with one OK button, whose handler receives this object
 * and, through it, audioPromptView.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Non-cancelable alert with an OK button.
 */
internal class AudioPromptViewOnStartAlert(
    val audioPromptView: AudioPromptView
) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>) = with(builder) {
        isCancelable = false
        positiveButton(android.R.string.ok, AudioPromptViewOnStartOk(this@AudioPromptViewOnStartAlert))
    }
}
