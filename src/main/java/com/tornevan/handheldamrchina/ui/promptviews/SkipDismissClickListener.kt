/*
 * Click listener that dismisses the dialog whichever button was pressed.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.content.DialogInterface

internal object SkipDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
