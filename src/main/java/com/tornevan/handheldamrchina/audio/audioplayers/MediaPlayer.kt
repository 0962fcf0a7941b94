/*
 * Adapts the platform MediaPlayer to BasePlayer. start() prepares the file synchronously and then
 * plays it. Every stop, whether called directly or triggered by completion, resets the player to
 * idle so it can take a new data source.
 */
package com.tornevan.handheldamrchina.audio.audioplayers

import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.utilities.Timer

class MediaPlayer: BasePlayer() {
    private val player: android.media.MediaPlayer = android.media.MediaPlayer()

    private var timer: Timer? = null
    private var playing = false

    init {
        // When playback ends on its own it goes through stop(), so callers get onStopped() and the
        // player is reset.
        player.setOnCompletionListener {
            stop()
        }
    }

    override fun start(audioPath: String) {
        try {
            player.setDataSource(audioPath)
            player.prepare()
            player.start()
            playing = true
            timer?.start()
            playerCallback?.onStarted()
        } catch (e: Exception) {
            // The reset returns the failed player to idle for the next start(), and the caller
            // learns that nothing plays.
            player.reset()
            playerCallback?.onStopped()
            Logger.e(e)
        }
    }

    override fun stop() {
        if (player.isPlaying) {
            player.stop()
        }
        timer?.stop()
        player.reset()
        playing = false
        playerCallback?.onStopped()
    }

    override fun isPlaying(): Boolean {
        return playing
    }

    override fun getCurrentPosition(): Long {
        // Returns 0 when nothing is playing, instead of querying a player that stop() has reset.
        return if (!playing) 0 else player.currentPosition.toLong()
    }

    override fun setTimer(timerCallback: ((Long) -> Unit)?) {
        // A null callback leaves any existing timer in place.
        timerCallback?.let {
            timer = Timer()
            timer?.setTickListener(timerCallback)
        }
    }

    override fun release() {
        if (playing) {
            stop()
        }
        player.release()
        timer = null
    }
}
