package com.tornevan.handheldamrchina.ui.promptviews

import android.content.DialogInterface

/**
 * OK button handler; does nothing.
 */
internal object AudioPromptViewSubmitOkOne : (DialogInterface) -> Unit {
    /**
     * Only the dismissal matters; no follow-up action.
     */
    override fun invoke(it: DialogInterface) {}
}
