/*
 * Shows a time in a TextView using convertTimeToString, with a placeholder at construction and
 * after reset.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.widget.TextView

import com.tornevan.handheldamrchina.utilities.convertTimeToString

class TimerView(private val view: TextView) {

    init {
        reset()
    }

    fun postData(time: Long) {
        view.text = convertTimeToString(time)
    }

    fun reset() {
        view.text = "--:--:--"
    }
}
