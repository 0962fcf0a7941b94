/*
 * Collects log lines in memory and sends them in batches by HTTP POST, every two minutes from a
 * Timer or early once 50 lines are queued while running. Sends run off the caller's thread: a
 * batch that failed is kept and sent again before new lines, and each batch that gets through is
 * appended to the optional local file.
 */
package com.tornevan.handheldamrchina.uploader

import android.os.Handler
import android.os.Looper
import com.tornevan.handheldamrchina.httprequests.HttpClient
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.util.Timer
import java.util.TimerTask
import kotlin.io.buffered
import kotlin.io.use
import org.jetbrains.anko.doAsync

/**
 * Two minutes in milliseconds: 1000 × 60 × 2 = 120000.
 */
internal const val LOG_INTERVAL: Long = 1000 * 60 * 2
internal const val LOG_MAX = 50

class LogUploader(private val pin: String, private val projectId: Int, logPath: String?) {

    private var isRunning = false
    private val pendingLogs = ArrayList<String>()
    private val timer = Timer()
    private var logFile: File? = null

    /**
     * An existing file at logPath is deleted and created again empty, so it only holds batches
     * sent by this instance.
     */
    init {
        if (logPath != null) {
            logFile = File(logPath)
            logFile?.apply {
                if (exists())
                    delete()
                createNewFile()
            }
        }
    }

    /**
     * The first run fires at once (delay 0); a cancelled Timer cannot schedule again, so start
     * cannot follow stop on one instance.
     */
    fun start() {
        timer.schedule(object : TimerTask() {
            override fun run() {
                sendPendingLogs()
            }
        }, 0, LOG_INTERVAL)

        isRunning = true
    }

    fun stop() {
        timer.cancel()
        isRunning = false
    }

    /**
     * Returns true while 50 or more lines wait, which addLog takes as the signal to send early.
     */
    private fun enqueue(log: String): Boolean {
        synchronized(pendingLogs) {
            pendingLogs.add(log)
            if (pendingLogs.size >= LOG_MAX)
                return true
        }

        return false
    }

    /**
     * Joins and clears the queue under one lock, so no line is lost or sent twice; gives null when
     * nothing waits.
     */
    internal fun dequeue(): String? {
        synchronized(pendingLogs) {
            val logs = pendingLogs.joinToString("\n")
            pendingLogs.clear()

            return if (logs.isEmpty()) null else logs
        }
    }

    fun addLog(log: String) {
        if (enqueue(log) && isRunning)
            sendPendingLogs()
    }

    private var currentLog: String? = null

    fun sendPendingLogs(callback: (() -> Unit)? = null) {
        doAsync {
            try {
                // A failed batch goes first; new lines stay queued until it gets through.
                val logs = if (currentLog == null) dequeue() else currentLog
                currentLog = null

                if (logs == null) return@doAsync

                val result = HttpClient.post("https://collect.example/amr/v6/pins/$pin/log?projectID=$projectId",
                        data = arrayListOf("message" to logs))

                if (!result.isSuccessful) {
                    currentLog = logs
                    return@doAsync
                }

                logFile
                        ?.let {
                            PrintWriter(FileWriter(it, true).buffered())
                        }
                        ?.use {
                            it.println(logs)
                        }
            } finally {
                // Runs from finally, so the callback reaches the main thread after every attempt,
                // even empty or failed ones.
                Handler(Looper.getMainLooper()).post { callback?.invoke() }
            }
        }
    }
}
