package com.tornevan.handheldamrchina.audio

import android.media.AudioRecord
import android.media.MediaRecorder.AudioSource
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.Process.THREAD_PRIORITY_AUDIO
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.models.Settings
import com.tornevan.handheldamrchina.utilities.Timer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Call order matters: setRecordingCallback, then initialize, and only then setNoiseMeter, since
 * that one reads audioConfig. startRecording checks that the recorder is initialized before it
 * tells recordingCallback that recording started.
 */
class AudioRecorder {
    private var mAudioRecord: AudioRecord? = null
    private var mBufferSize = 0
    private var outPath:String? = null
    private var tmpPath:String? = null
    @Volatile private var isRecording = false
    private var duration:Long? = 0
    private var mRecordingThread: Thread? = null
    private lateinit var audioConfig: AudioConfig
    private var noiseMeter:NoiseMeter? = null
    private var timer: Timer? = null
    private lateinit var recordingCallback: RecordingCallback
    // Configurations to obtain the best possible sampleRates and sampleSizes (bits)
    private val defaultSampleRates= intArrayOf(16000, 32000, 44100, 22050, 8000, 11025)
    private val defaultSampleWidths = intArrayOf(16, 8)
    private val defaultNumChannels = 1
    private val defaultFormat = "wav"

    /**
     * Whether the audio record exists, is initialized and has a valid buffer size.
     */
    val isInitialized:Boolean
        get() = mAudioRecord != null && mAudioRecord!!.state == AudioRecord.STATE_INITIALIZED && mBufferSize != AudioRecord.ERROR_BAD_VALUE

    /**
     * Initializes audio recorder with sample rate, sample width and channel count defined in
     * the `mic_setup` setting, falling back to defaults where missing
     */
    fun initialize(){
        val micSetup = Settings.getSetting("mic_setup")

        // Create configuration and options for possible mic configurations
        val sampleRates = micSetup!!.getList("sample_rate").takeUnless { it == null || it.isEmpty() } ?: defaultSampleRates
        val sampleSizes = micSetup.getList("sample_width").takeUnless { it == null || it.isEmpty() } ?: defaultSampleWidths
        val numChannels = micSetup.getInt("channels").takeUnless { it == 0 } ?: defaultNumChannels
        val format = micSetup.getString("format").takeUnless { it == "" } ?: defaultFormat

        // Tries every rate against every width in list order and keeps the first that works. With
        // the defaults that is 6 × 2 = 12 attempts, starting at 16000 Hz and 16 bits.
        sampleRates.forEach { rate ->
            sampleSizes.forEach { sample_size ->
                Logger.d(String.format("Attempting rate: %sHz, bits: %s, channel: %s.", rate, sample_size, numChannels))
                try {
                    initialize(rate, sample_size, numChannels, format)
                    // If we succeeded, no point trying any other config
                    return
                }catch (e: RuntimeException){
                    // Ignore this config, as it failed
                    Logger.e(e.message)
                }
            }
        }

        // Reached only when every combination threw.
        throw RuntimeException("Attempted initializing audio recorder using all possible values in the settings, but failed to initialize. Your device might be incapable of recording.")
    }

    /**
     * Initializes audio recorder or throws exception with a given sample rate, sample width,
     * channel count and format.
     * Creates the audio record based on the given audio config
     * I)  Determine number of channels (1 --> CHANNEL_IN_MONO or 2 --> CHANNEL_IN_STEREO)
     * II)  Determines the used encoding format value
     * III)  Gets the minimum buffer size needed for an input stream, to continuously write new data to the buffer
     * IV)  Initializes an audio input stream with given preferences
     * V) Ensures the audio record is in initialized state
     *
     * @param sampleRate The number of samples of audio carried per one second
     * @param sampleWidth e.g. 16 - for 16 bit recording
     * @param numChannel Possible values: 1 - for mono recording
     * @param format Possible values: "wav"
     */
    private fun initialize(sampleRate:Int, sampleWidth:Int, numChannel:Int, format:String?){
        val config = AudioConfig(sampleRate, sampleWidth, numChannel, format ?: "wav")
        val recorderChannelConfig = config.recorderChannelConfig
        val recorderEncodingFormat = config.encodingFormat
        // This may return ERROR_BAD_VALUE or ERROR for an unsupported combination. isInitialized
        // rejects only ERROR_BAD_VALUE.
        mBufferSize = AudioRecord.getMinBufferSize(sampleRate, recorderChannelConfig, recorderEncodingFormat)
        mAudioRecord = AudioRecord(
            AudioSource.MIC, sampleRate,
            recorderChannelConfig, recorderEncodingFormat, mBufferSize
        )

        // A failed AudioRecord is released and dropped. The exception makes the caller move on to
        // the next combination.
        if (!isInitialized){
            mAudioRecord?.release()
            mAudioRecord = null
            throw RuntimeException("Unable to initialize audio recorder.")
        }
        // This is set only on success, so audioConfig always matches the live mAudioRecord.
        audioConfig = config
    }

    /**
     * @param outputPath Start recording to this path
     * Notifies that recording is started through the listener invoking `onStart()` method
     *
     * 1. Determine the TMP path for the file
     * 2. Initialize a new thread known as record thread to start the recording session
     * 3. Set the priority of this thread to `THREAD_PRIORITY_AUDIO` as we need an uninterrupted mic stream
     * 4. Open the file output stream on this thread - Please note that the
     * 5. IO operations on buffers cannot be done on the main UI thread
     * 6. Allocate buffer to store audio data
     * 7. Start recording on `mAudioRecord`
     * 8. As long as `isRecording = true` keep running this loop and read them into the `buffer`
     * until the end. At this point buffer might not be completely filled, but we are not interested
     * to read everything
     * 9. Send the audio data to our `NoiseMeter` class to measure dbRMS, etc.
     * 10. Dispose buffer for next write
     * 11. When stopRecording() is called or isRecording is set to `false`, close the file output stream.
     * 12. On error, if path exists remove it
     * 13. If TMP file exists remove it
     * 14. Notify in the main UI thread that recording error has occoured
     * 15. Log errors, if any
     * 16. Call `recordingThread.start()` and run the thread without blocking the caller.
     * 17. Start the timer as well
     */
    fun startRecording(outputPath: String){
        if(!isInitialized)
            throw IllegalStateException("Audio recorder is uninitialized.")
        recordingCallback.onStart()

        outPath = outputPath

        // The raw PCM goes to a sibling file, for example "/a/b.wav" becomes
        // "/a/record_temp.raw_b.wav". The wav file is written from it once recording stops.
        tmpPath = getTmpPath(outputPath)

        val recordingThread = Thread(Runnable {
            Process.setThreadPriority(THREAD_PRIORITY_AUDIO)

            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(tmpPath!!)
                val channelWriter = out.channel
                // The capacity equals the minimum buffer size, so each read returns at most one
                // driver buffer's worth of data.
                val buffer = ByteBuffer.allocateDirect(mBufferSize).order(ByteOrder.nativeOrder())

                mAudioRecord!!.startRecording()

                // In case recording didn't start silently, raise an exception
                if (mAudioRecord!!.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    throw RuntimeException("Unable to start recording. Recording state: " + mAudioRecord!!.recordingState)
                }

                // isRecording was set before this thread started, so a stopRecording that runs
                // before this point ends the loop at once.
                while (isRecording) {
                    val bufferReadResult = mAudioRecord!!.read(buffer, buffer.capacity())
                    if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION || bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
                        throw RuntimeException("Could not read audio data.")
                    }
                    // A read may return fewer bytes than capacity. The limit ensures only the
                    // bytes read are written. A read of 0 writes nothing and loops again.
                    buffer.limit(bufferReadResult)
                    channelWriter.write(buffer)
                    // The write advanced the position. The rewind lets the noise meter see the
                    // same bytes from the start.
                    buffer.rewind()
                    noiseMeter?.onAudioDataReceived(buffer, audioConfig.sampleWidth)
                    buffer.clear()
                }
                // Closing the channel closes out as well. On an exception, out is closed in the
                // catch before its files are deleted.
                channelWriter.close()
            }catch (e: Exception){
                // The thread ends here, so the recorder no longer counts as recording.
                isRecording = false
                out?.close()
                if(outPath != null){
                    // Both the final and temporary files are removed, so a failed session leaves
                    // no partial output.
                    deleteIfExists(outPath!!)
                }

                if(tmpPath != null){
                    deleteIfExists(tmpPath!!)
                }

                // Callbacks and the timer run on the main thread, and this thread is not it.
                Handler(Looper.getMainLooper()).post {
                        timer?.stop()
                        recordingCallback.onFailure()
                }

                Logger.e(e)
            }
        })

        mRecordingThread = recordingThread
        // Set before the thread starts, so a stopRecording right after this call is not missed.
        isRecording = true
        recordingThread.start()
        timer?.start()
    }

    /**
     * 1. Stops the recording and timer
     * 2. Reset the noiseMeter for next processing
     * 3. Triggers onStop listener
     * 4. Starts the copy task that encodes the audio to .wav format
     * 5. Calculate final dbRMS based on total recording time
     */
    fun stopRecording() {
        if (isRecording) {
            recordingCallback.onStop()

            // This has to finish before the copy starts: join waits for the writer to flush and
            // close the temp file.
            stopRecodingThread()

            // duration is read later by CopyAudioTask. It stays null when no timer was set.
            duration = timer?.stop()

            // The final RMS is captured before reset(), and the copy task later reads finalRMS.
            // This relies on reset() leaving finalRMS intact.
            noiseMeter?.computeFinalDbRMS()
            noiseMeter?.reset()
            // The thread pool executor keeps the file copy off the main thread and out of the
            // serial AsyncTask queue. tmpPath and outPath are passed now, so a later
            // startRecording cannot change them.
            CopyAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tmpPath, outPath)
        }
    }

    /**
     * Returns whether audio recorder is currently recording. Use [startRecording] to
     * start recording.
     */
    fun isRecording(): Boolean {
        return isRecording
    }

    /**
     * Initialize [NoiseMeter] and provide the measured data back to the client through the callback function
     * @param onMeterUpdate called with the current RMS value and decibel level
     */
    fun setNoiseMeter(onMeterUpdate: ((rmsdt: Float, dbSpl: Int) -> Unit)) {
        noiseMeter = NoiseMeter(audioConfig.sampleRate)
        noiseMeter!!.setMeterListener(onMeterUpdate)
    }

    /**
     * Create the timer and set its tick listener
     * @param onTick measured time
     */
    fun setTimer(onTick: (time: Long) -> Unit) {
        timer = Timer()
        timer!!.setTickListener(onTick)
    }

    fun setRecordingCallback(callback: RecordingCallback) {
        recordingCallback = callback
    }

    /**
     * Notify system to release resources.
     * Reset all existing data
     */
    fun release(){
        // This is a no-op unless recording is active. After that the AudioRecord is released, and
        // initialize must run again before the next recording.
        stopRecording()
        mAudioRecord?.release()
        mAudioRecord = null
        timer = null
        noiseMeter = null
    }

    /**
     * Set isRecording to false hence, terminate the recordingThread while-loop
     */
    private fun stopRecodingThread() {
        isRecording = false
        val thread = mRecordingThread
        // Joining a thread that was never started or has already finished is skipped. Joining from
        // the recording thread itself would deadlock.
        if (thread != null && thread.state != Thread.State.NEW && thread.state != Thread.State.TERMINATED) {
            try {
                thread.join()
            } catch (e: InterruptedException) {
                // nothing to do here
            }
        }
        mRecordingThread = null

        // Stopping is needed only if startRecording succeeded, so a thread that failed to start
        // recording leaves nothing to stop.
        if (isInitialized && mAudioRecord!!.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            mAudioRecord!!.stop()
        }
    }

    internal fun deleteIfExists(filePath:String){
        val file = File(filePath)
        if (file.exists()) {
            file.delete()
        }
    }

    private fun getTmpPath(filePath:String):String{
        val file = File(filePath)
        return file.parent + "/record_temp.raw_" + file.name
    }

    /**
     * Runs on a pool thread and reads audioConfig and mBufferSize as they stand when it executes.
     * The final RMS is taken when the task is made, so a release() during the copy, which sets
     * noiseMeter to null, does not lose it.
     */
    internal inner class CopyAudioTask : AsyncTask<String, String, Void>() {
        private val finalRMS = noiseMeter?.getFinalRMS()

        override fun doInBackground(vararg params: String?): Void? {
            val tmpPath = params[0] // pcm file
            val outPath = params[1] // wave file

            var dataReadyRunnable: Runnable? = null
            var input: FileInputStream? = null
            var output: FileOutputStream? = null

            try {
                // Any older file at the output path is removed first, so a failure never leaves a
                // stale wav behind.
                deleteIfExists(outPath!!)

                // Check only length of the file instead of the binary header as well
                if (File(tmpPath!!).length() == 0L) {
                    deleteIfExists(tmpPath)
                    Handler(Looper.getMainLooper()).post { recordingCallback.onFailure() }
                    return null
                }

                input = FileInputStream(tmpPath)
                output = FileOutputStream(outPath)

                // The data size is the full raw file length, written into the header before the
                // samples. For example, 1 s of 16 kHz 16-bit mono gives 32000 data bytes.
                WaveHeaderWriter.writeHeader(
                    audioConfig.sampleRate, audioConfig.sampleWidth, audioConfig.channelCount,
                    input.channel.size(), output
                )
                // Copies in chunks the size of the recorder buffer. The final read may be short,
                // so only `read` bytes are written.
                val data = ByteArray(mBufferSize)

                var read: Int
                while (input.read(data).also { read = it } != -1) {
                    output.write(data, 0, read)
                }

                input.close()
                output.close()

                deleteIfExists(tmpPath)

                dataReadyRunnable = Runnable {
                    recordingCallback.onStopped(duration, finalRMS)
                }
            } catch (e: Exception) {
                input?.close()
                output?.close()
                deleteIfExists(outPath!!)
                deleteIfExists(tmpPath!!)

                dataReadyRunnable = Runnable { recordingCallback.onFailure() }
                Logger.e(e)
            }

            // Exactly one of onStopped or onFailure reaches the main thread for each copy.
            Handler(Looper.getMainLooper()).post(dataReadyRunnable)

            return null
        }
    }

    /**
     * Listener for recording state changes.
     */
    interface RecordingCallback {
        fun onStart()
        fun onStop()
        fun onStopped(duration:Long? = null, rms: Double? = null)
        fun onFailure()
    }
}
