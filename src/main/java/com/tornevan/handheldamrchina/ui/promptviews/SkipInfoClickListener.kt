package com.tornevan.handheldamrchina.ui.promptviews

import android.content.DialogInterface
import com.tornevan.handheldamrchina.models.User

/**
 * Records that skip info was shown, then runs the given completion.
 */
class SkipInfoClickListener(private val completion: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface, p1: Int) {
        p0.dismiss()
        // Set before completion so the completion sees the updated flag.
        User.isSkipInfoShown = true
        completion()
    }
}
