package com.tornevan.handheldamrchina.ui.promptviews

import android.content.Context
import com.tornevan.handheldamrchina.R
import org.jetbrains.anko.alert

/**
 * Shows the missing-permission alert for the prompt view; its OK finishes the activity.
 */
class ShowPermissionsNotSetAlert(val promptView: AudioPromptView) : (Context) -> Unit {
    override fun invoke(context: Context) {
        context.alert(R.string.permissions_not_set_error, R.string.permissions_required_title) {
            // Not cancelable, so back or an outside tap cannot close it; only OK, which finishes
            // the activity.
            isCancelable = false
            positiveButton(android.R.string.ok, FinishActivityOnOk(this@ShowPermissionsNotSetAlert))
        }.show()
    }
}
