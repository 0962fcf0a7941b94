/*
 * Sets the common contract for players that play a file by path, report start and stop through an
 * optional callback, and drive an optional tick timer.
 */
package com.tornevan.handheldamrchina.audio.audioplayers

abstract class BasePlayer {
    var playerCallback: PlayerCallback? = null

    abstract fun start(audioPath: String)

    abstract fun stop()

    abstract fun isPlaying(): Boolean

    abstract fun getCurrentPosition(): Long

    abstract fun setTimer(timerCallback: ((Long) -> Unit)?)

    abstract fun release()

    interface PlayerCallback {
        fun onStarted()
        fun onStopped()
    }
}
