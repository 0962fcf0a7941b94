package com.tornevan.handheldamrchina.ui.promptviews

import android.content.DialogInterface

/**
 * OK handler of the alert shown when recording permission is missing: asks the host to abort.
 */
internal class AudioPromptViewOnStartOk(
    private val alert: AudioPromptViewOnStartAlert
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // With no host interface set, the tap does nothing more than close the alert.
        alert.audioPromptView.promptViewInterface?.abort(AbortReason.DENIED_RECORDING_PERMISSION, false)
    }
}
