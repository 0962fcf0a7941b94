/*
 * Dialog callback that finishes the activity of the owner's prompt view, or does nothing when
 * there is no activity.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.content.DialogInterface

class FinishActivityOnOk(private val owner: ShowPermissionsNotSetAlert) :
    (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        owner.promptView.activity?.finish()
    }
}
