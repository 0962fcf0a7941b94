/*
 * On any button click, dismisses the dialog, sets User.isSkipInfoShown, and then runs the given
 * completion, in that order.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.content.DialogInterface
import com.tornevan.handheldamrchina.models.User

class SkipInfoClickListener(private val completion: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        User.isSkipInfoShown = true
        completion()
    }
}
