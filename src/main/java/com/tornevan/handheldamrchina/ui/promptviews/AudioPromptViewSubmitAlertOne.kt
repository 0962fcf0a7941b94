/*
 * Sets up an Anko alert so back presses and outside taps don't dismiss it, leaving OK, handled by
 * AudioPromptViewSubmitOkOne.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Non-cancelable alert with an OK button.
 */
internal object AudioPromptViewSubmitAlertOne : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) = with(builder) {
        isCancelable = false
        positiveButton(android.R.string.ok, AudioPromptViewSubmitOkOne)
    }
}
