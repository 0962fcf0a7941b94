/*
 * Makes the permissions alert non-cancelable, so back presses or outside taps don't close it, and
 * gives it an OK button that finishes the prompt view's activity.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class PermissionsAlert(
    private val promptView: AudioPromptView
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.isCancelable = false
        builder.positiveButton(android.R.string.ok) {
            promptView.activity?.finish()
        }
    }
}
