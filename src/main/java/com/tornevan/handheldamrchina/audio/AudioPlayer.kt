package com.tornevan.handheldamrchina.audio

import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.audio.audioplayers.BasePlayer
import com.tornevan.handheldamrchina.audio.audioplayers.MediaPlayer
import com.tornevan.handheldamrchina.audio.audioplayers.WavePlayer

/**
 * Uses a custom player for 32 bit wav files, otherwise the default media player.
 */
class AudioPlayer(config: AudioConfig? = null) {
    private val audioPlayer:BasePlayer

    init {
        // Only 32-bit wav goes to WavePlayer, and it alone receives the config. A null config,
        // another format or any other width always uses MediaPlayer.
        audioPlayer = if(config != null && config.format == "wav" && config.sampleWidth == 32) {
            WavePlayer(config)
        }else{
            MediaPlayer()
        }
    }

    /**
     * To start playback with audio path
     * @param audioPath represents the path of the file to be played...
     */
    fun startPlaying(audioPath:String){
        Logger.d("Playing audio file: $audioPath")
        audioPlayer.start(audioPath)
    }

    /**
     * To stop audioplayback...
     */
    fun stopPlaying(){
        Logger.d("Stop audio playback")
        audioPlayer.stop()
    }

    /**
     * Function which gives us current position of audio being played
     * @return gives position of audio currently being played back
     */
    val currentPosition:Long
        get() = audioPlayer.getCurrentPosition()

    /**
     * To verify if audio playback is being played or not
     * @return gives current state of audio whether it is being played or not.
     */
    val isPlaying:Boolean
        get() = audioPlayer.isPlaying()

    /**
     * To setPlayer Callback with a function
     * @param playerCallback give a function to control the platform internal event and it could be implemented by the client code.
     */
    fun setPlayerCallback(playerCallback: BasePlayer.PlayerCallback) {
        audioPlayer.playerCallback = playerCallback
    }

    /**
     * To set timer for the audio playback
     * @param timerCallback gives current timer/time when the audio playback occurs...
     */
    fun setTimer(timerCallback:((currentPosition: Long) -> Unit)?) {
        audioPlayer.setTimer(timerCallback)
    }

    /**
     * To release the audio player.
     */
    fun release(){
        audioPlayer.release()
    }
}
