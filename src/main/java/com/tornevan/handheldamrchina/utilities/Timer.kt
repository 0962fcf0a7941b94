/*
 * Measures elapsed time on the thread that created the Handler and reports it to the listener
 * about every 10 ms. start records the start time and runs a runnable that reposts itself. stop
 * removes the pending post and returns the last value computed.
 */
package com.tornevan.handheldamrchina.utilities

import android.os.Handler
import android.os.SystemClock

class Timer {
    private val mHandler: Handler = Handler()
    private val MS_INTERVAL: Int = 10
    private var mRunnable: Runnable? = null
    private var mStartTime: Long = 0
    private var mElapsedTime: Long = 0
    private var mListener: ((Long) -> Unit)? = null

    fun setTickListener(listener: (Long) -> Unit) {
        mListener = listener
    }

    fun start() {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the result.
        mStartTime = SystemClock.elapsedRealtime()
        mElapsedTime = 0
        mRunnable = object : Runnable {
            override fun run() {
                // The next tick is scheduled before this tick's work runs.
                mHandler.postDelayed(mRunnable, MS_INTERVAL.toLong())
                // Increase time so far elapsed in the timer
                mElapsedTime = SystemClock.elapsedRealtime() - mStartTime
                mListener?.invoke(mElapsedTime)
            }
        }
        mRunnable!!.run()
    }

    fun stop(): Long {
        mHandler.removeCallbacks(mRunnable)
        // This is the value from the last tick, so it can be up to about one interval old.
        return mElapsedTime
    }
}
