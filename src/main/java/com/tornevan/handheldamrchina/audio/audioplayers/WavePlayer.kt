/*
 * Plays a WAV file by streaming the bytes after its 44-byte header into an AudioTrack in stream
 * mode, from a background thread. The caller's thread and that background thread share the
 * volatile playing flag. The stream loops run while it is set, and stop() clears it and joins the
 * thread before stopping the track. When a file ends on its own, the thread posts stop() to the
 * main looper, which finishes the timer and callback there. Float tracks are fed through a direct
 * ByteBuffer, and all others through a byte array.
 */
package com.tornevan.handheldamrchina.audio.audioplayers

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.audio.AudioConfig
import com.tornevan.handheldamrchina.utilities.Timer
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WavePlayer(private val mConfig: AudioConfig): BasePlayer() {
    private var buffSize = 0
    private var audioTrack: AudioTrack? = null

    private var timer: Timer? = null

    @Volatile
    private var playing = false

    private var playerThread: Thread? = null

    init {
        initialize(mConfig)
    }

    private fun initialize(config: AudioConfig) {
        // See if a good buff size can be derived
        try {
            buffSize = AudioTrack.getMinBufferSize(
                config.sampleRate, config.playerChannelConfig,
                config.encodingFormat
            )
            // Example of the fallback: 44100 Hz mono gives 44100 * 1 * 2 = 88200 bytes, one second
            // of 16-bit audio.
            if (buffSize == AudioTrack.ERROR || buffSize == AudioTrack.ERROR_BAD_VALUE) { // error getting buff size from Android
                // Making up for deficiency of getMinBufferSize
                buffSize = (config.sampleRate             // number of samples per second
                        * config.channelCount                     // mono vs stereo multiplier
                        * 2)                                // sample size
            }
            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC, config.sampleRate, config.playerChannelConfig,
                config.encodingFormat, buffSize, AudioTrack.MODE_STREAM
            )
        } catch (e: RuntimeException) {
            // On failure audioTrack is not replaced, and isInitialized() then decides whether
            // start() tries again.
            Logger.e(e)
        }
    }

    private fun isInitialized(): Boolean {
        return if (audioTrack != null) {
            if (audioTrack!!.state != AudioTrack.STATE_INITIALIZED || buffSize == AudioTrack.ERROR_BAD_VALUE) {
                false
            } else true
        } else {
            false
        }
    }

    override fun start(audioPath: String) {
        // Recreates the track if construction failed earlier or if the track is not in the
        // initialized state.
        if (!isInitialized()) {
            initialize(mConfig)
        }

        playerThread = Thread {
            var afd: FileInputStream? = null
            try {
                afd = FileInputStream(audioPath)

                // Skip the 44-byte WAV header
                afd.skip(44)

                audioTrack!!.play()
                // The track's encoding, not the file, picks the streaming path, so the file's
                // sample format has to match mConfig.
                if (audioTrack!!.audioFormat == AudioFormat.ENCODING_PCM_FLOAT) stream32(afd)
                else stream(afd)
                audioTrack!!.stop()
                playing = false

                afd.close()
                // stop() runs on the main thread after this thread has already cleared playing.
                // Its join therefore returns once this thread ends, and it then stops the timer
                // and calls onStopped().
                Handler(Looper.getMainLooper()).post { stop() }
            } catch (e: Exception) {
                playing = false
                afd?.close()
                Logger.e(e)
            }
        }
        // Set before the thread starts, so a stop() right after start() is not undone by it.
        playing = true
        playerThread!!.start()

        timer?.start()
        playerCallback?.onStarted()
    }

    /**
     * Each read takes up to buffSize bytes, and the write blocks until they are queued. The loop
     * thus keeps pace with playback and checks playing between chunks.
     */
    private fun stream(inputStream: FileInputStream) {
        val data = ByteArray(buffSize)
        while (playing) {
            try {
                val readBytes = inputStream.read(data, 0, buffSize)
                if (readBytes != -1) {
                    audioTrack!!.write(data, 0, readBytes)
                } else {
                    break
                }
            } catch (e: IOException) {
                Logger.e(e)
                break
            }
        }
    }

    private fun stream32(inputStream: FileInputStream) {
        val data = ByteBuffer.allocateDirect(buffSize).order(ByteOrder.nativeOrder())
        while (playing) {
            try {
                // The channel shares the stream's position, so reading starts after the skipped
                // header.
                val readBytes = inputStream.channel.read(data)

                if (readBytes != -1) {
                    // flip() limits the buffer to the bytes just read so the write sends only
                    // those, and clear() readies the buffer for the next read.
                    data.flip()
                    audioTrack!!.write(data, data.limit(), AudioTrack.WRITE_BLOCKING)
                    data.clear()
                } else {
                    break
                }
            } catch (e: IOException) {
                Logger.e(e)
                break
            }
        }
    }

    override fun stop() {
        playing = false
        if (playerThread != null) {
            // Joins only a thread that has started and not yet finished. When stop() runs on the
            // main thread, this blocks that thread until the current write returns and the loop
            // sees that playing is cleared.
            if (playerThread!!.state != Thread.State.NEW && playerThread!!.state != Thread.State.TERMINATED) {
                try {
                    playerThread!!.join()
                } catch (ignored: InterruptedException) {
                }
            }
        }
        playerThread = null

        if (isInitialized()) {
            if (audioTrack!!.playState != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack!!.stop()
            }
        }
        timer?.stop()
        playerCallback?.onStopped()
    }

    override fun isPlaying(): Boolean {
        return playing
    }

    /**
     * The playback head position in frames is converted to milliseconds, so 22050 frames at 44100
     * Hz gives 500 ms; the result is 0 when nothing is playing.
     */
    override fun getCurrentPosition(): Long {
        // Playback head position in frames converted to milliseconds
        return if (!playing) 0 else 1000L * audioTrack!!.playbackHeadPosition / audioTrack!!.sampleRate
    }

    override fun setTimer(timerCallback: ((Long) -> Unit)?) {
        timerCallback?.let {
            timer = Timer()
            timer?.setTickListener(timerCallback)
        }
    }

    override fun release() {
        // A file still playing is stopped first, so its thread ends before the track is released.
        if (playing) {
            stop()
        }
        if (isInitialized() && audioTrack!!.playState != AudioTrack.PLAYSTATE_STOPPED) {
            audioTrack!!.stop()
        }
        audioTrack!!.release()
    }
}
