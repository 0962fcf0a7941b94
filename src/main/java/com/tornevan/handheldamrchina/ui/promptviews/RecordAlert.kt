/*
 * Alert setup that adds one OK button with an empty handler, so pressing it just closes the
 * dialog.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object RecordAlert : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton(android.R.string.ok) { }
    }
}
