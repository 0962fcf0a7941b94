package com.tornevan.handheldamrchina

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every line goes to logcat and, while a sender is set, to the sender, which uploads it with the
 * session. logPath names the session's log file; the LogUploader writes it, so it is only kept here.
 */
object Logger {
    private const val TAG = "HandheldAMR"

    var sender: LogSender? = null
    var logPath: String? = null

    interface LogSender {
        fun sendLog(log: String)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
        send("I", msg)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
        send("D", msg)
    }

    /**
     * A null message is logged as the text "null", since toString on a null String? gives that.
     */
    fun e(msg: String?) {
        Log.e(TAG, msg.toString())
        send("E", msg.toString())
    }

    /**
     * Logcat gets the short form with the trace attached; the sender gets the whole stack trace as
     * the line's text.
     */
    fun e(e: Throwable) {
        Log.e(TAG, e.toString(), e)
        send("E", e.stackTraceToString())
    }

    private fun send(level: String, msg: String) {
        // Without a sender the line only goes to logcat, so no time stamp is made for it.
        val sender = sender ?: return
        // A new formatter for each line, so calls from several threads share none; Locale.US keeps
        // the digits ASCII whatever the device locale.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        sender.sendLog("$time $level $msg")
    }
}
