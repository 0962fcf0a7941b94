/*
 * A prompt screen that records a spoken answer into a temporary file, plays it back, optionally
 * collects a transcription, and then submits or skips the prompt. onCreate picks up the prompt and
 * the audio service, and onCreateView inflates the layout, wires the buttons and shows or hides
 * them. onStart checks the RECORD_AUDIO permission and then builds the recorder and player through
 * initRecorder, whose callbacks feed the timer and noise meter views. Button clicks route through
 * onButtonPressed by view id. onPause and onStop stop and release the audio objects unless the
 * prompt allows background recording. Submitting checks duration and transcription, then moves the
 * temporary recording to its final path.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ProgressBar
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.audio.AudioPlayer
import com.tornevan.handheldamrchina.audio.AudioRecorder
import com.tornevan.handheldamrchina.audio.audioplayers.BasePlayer
import com.tornevan.handheldamrchina.models.Settings
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.models.prompts.AudioPrompt
import com.tornevan.handheldamrchina.models.prompts.TxType
import com.tornevan.handheldamrchina.utilities.DeviceUtilities
import com.tornevan.handheldamrchina.utilities.audio.AudioToTextHelper
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import org.jetbrains.anko.alert

/**
 * Request code passed to requestPermissions in onStart and matched again in
 * onRequestPermissionsResult.
 */
const val REQUEST_AUDIO_RECORDING = 1

/**
 * Hands Settings.load the user's settings.json and settings_schema.json from the resource
 * directory, plus the bundled settings_default.json asset. Does nothing when context is null.
 */
internal fun loadSettings(context: Context?) {
    context?.let {
        // The !! throws before any file is touched if the resource path has not been set.
        val resourcePath = User.resourcePath!!
        val settingsFile = File(resourcePath, "settings.json")
        val settingsSchemaFile = File(resourcePath, "settings_schema.json")
        // An IOException from opening the asset is not caught here and reaches the caller.
        val defaultSettingsStream = it.assets.open("settings_default.json")
        Settings.load(settingsFile, settingsSchemaFile, defaultSettingsStream)
    }
}

/**
 * Audio Prompt
 * This prompt allows the user to record audio and play it back, as well as optionally
 * providing a transcription through the transcription dialog.
 *
 *
 * This Activity contains:
 * - Instruction text
 * - Noise meter bar and level meter label
 * - Timer label
 * - Record button
 * - Play button
 * - Submit button
 * - (optional) TX Btn - opens the transcription  DialogFragment to input tx
 * - (optional) "skip" button to skip the prompt
 * - (optional) progress bar
 */
class AudioPromptView : PromptView(), TranscriptionDialog.OnSubmitTxListener {

    // Audio recording and playing
    private var audioRecorder: AudioRecorder? = null
    /**
     * Nulled in every onStop and rebuilt by initRecorder, so it is null between stop and the next
     * start.
     */
    private var audioPlayer: AudioPlayer? = null
    /**
     * Used only for the Bluetooth SCO start and stop around recording.
     */
    private var audioManager: AudioManager? = null

    /**
     * Set in onCreate; the cast throws if the interface is null or holds another prompt type.
     */
    internal lateinit var prompt: AudioPrompt
    private lateinit var resourceDir: String

    // UI views
    override var webView: WebView? = null
    /**
     * These lateinit views are assigned in onCreateView. Any use before that, for example from a
     * callback, throws UninitializedPropertyAccessException.
     */
    internal lateinit var noiseMeterView: NoiseMeterView
    internal lateinit var timerView: TimerView
    internal lateinit var btnRecord: AppCompatButton
    internal lateinit var btnPlay: AppCompatButton
    internal lateinit var btnSubmit: AppCompatButton
    internal lateinit var submitSpinner: ProgressBar
    internal lateinit var btnSkip: AppCompatButton
    private lateinit var btnTx: AppCompatImageButton
    private lateinit var txError: AppCompatImageView

    // ASR
    internal var asrCallback: AudioToTextHelper.AsrCallback? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prompt = promptViewInterface?.prompt as AudioPrompt
        resourceDir = User.resourcePath!!

        // The cast is to a non-null type, so a null context makes this line throw instead of
        // leaving audioManager null.
        audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        val view = inflater.inflate(R.layout.fragment_prompt_audio, container, false) as ViewGroup

        webView = view.findViewById<WebView>(R.id.web_view)
        // The prompt's HTML is loaded with no base URL, so relative links in it do not resolve
        // against any directory.
        webView?.loadDataWithBaseURL(null, prompt.content, "text/html", "UTF-8", null)
        webView?.settings?.defaultFixedFontSize = 20

        // Get references to views
        btnRecord = view.findViewById(R.id.btn_record)
        btnPlay = view.findViewById(R.id.btn_play)
        btnSubmit = view.findViewById(R.id.btn_submit)
        submitSpinner = view.findViewById(R.id.spinner)
        btnSkip = view.findViewById(R.id.btn_skip)
        btnTx = view.findViewById(R.id.btn_tx)
        txError = view.findViewById(R.id.tx_error)
        // The raw views are wrapped so recorder and player callbacks can post timer and level data
        // to them.
        timerView = TimerView(view.findViewById(R.id.tv_timer))
        noiseMeterView = NoiseMeterView(view.findViewById(R.id.rms_bar), view.findViewById(R.id.tv_rms))


        // The fragment is the click listener, and onButtonPressed dispatches on the view id.
        btnRecord.setOnClickListener(this)
        btnPlay.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)

        // A non-skippable prompt keeps the skip button invisible and without a listener, so it can
        // never fire.
        if (prompt.skippable) {
            btnSkip.setOnClickListener(this)
            btnSkip.visibility = View.VISIBLE
        } else {
            btnSkip.visibility = View.INVISIBLE
        }

        // A temporary file left from an earlier recording makes play and submit visible at once.
        // For example, a prompt revisited after recording shows its buttons again.
        val promptFile = File(prompt.file.tmpPath)
        redrawButtons(promptFile.exists())

        if (prompt.requiresTx) {
            btnTx.setOnClickListener(this)
            btnTx.visibility = View.VISIBLE
            // The error icon appears only when a transcription is required and none is stored yet.
            toggleTxError(prompt.file.transcription != null)
        } else {
            btnTx.visibility = View.INVISIBLE
            toggleTxError(false)
        }

        //Keep screen from going to sleep
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        return view
    }

    /**
     * With permission already granted, the recorder is built now. Otherwise it is built later in
     * onRequestPermissionsResult once the user grants it.
     */
    override fun onStart() {
        super.onStart()

        if (context == null)
            return

        if (ContextCompat.checkSelfPermission(context!!,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            try {
                // If the request throws, an alert is shown instead, and its positive button aborts
                // the prompt with DENIED_RECORDING_PERMISSION.
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_RECORDING)
            }catch (e: RuntimeException){
                context!!.alert(R.string.permissions_not_set_error, R.string.permissions_required_title) {
                    positiveButton(R.string.retry) {
                        promptViewInterface?.abort(AbortReason.DENIED_RECORDING_PERMISSION, false)
                    }
                }.show()
                Logger.e(e)
            }



        } else {
            initRecorder()
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is cancelled, does nothing. Only the first
        // entry is read because only one permission is requested.
        if (requestCode == REQUEST_AUDIO_RECORDING && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initRecorder()
            } else {
                if (context != null) {
                    context!!.alert(R.string.permissions_not_set_error, R.string.permissions_required_title) {
                        positiveButton(R.string.retry) {
                            promptViewInterface?.abort(AbortReason.DENIED_RECORDING_PERMISSION, false)
                        }
                    }.show()
                }
            }
        }

    }

    /**
     * Builds the recorder and player and wires their callbacks. It is safe to call again on each
     * onStart.
     */
    private fun initRecorder() {
        // An already-initialized recorder is kept. The player, which onStop always nulls, is
        // made again here.
        if (audioRecorder != null && audioRecorder!!.isInitialized) {
            // The elvis keeps a player that already exists and builds one only after onStop has
            // nulled it.
            audioPlayer = audioPlayer ?: AudioPlayer().apply {
                setPlayerCallback(playerCallback)
                setTimer { timerString -> timerView.postData(timerString) }
            }
            return
        }

        // Runs outside the try, so a failure while loading settings propagates out of this method
        // rather than showing the alert.
        loadSettings(context)

        try {
            audioRecorder = AudioRecorder()
            // If initialize throws, audioRecorder stays assigned but uninitialized. onRecord calls
            // initialize again in that case.
            audioRecorder!!.initialize()
            audioRecorder!!.setRecordingCallback(recordingCallback)
            audioRecorder!!.setTimer { timerString -> timerView.postData(timerString) }
            audioRecorder!!.setNoiseMeter { rms, dba -> noiseMeterView.postData(rms, dba) }

            audioPlayer = AudioPlayer()
            audioPlayer!!.setPlayerCallback(playerCallback)
            audioPlayer!!.setTimer { timerString -> timerView.postData(timerString) }

        } catch (e: Exception) {
            // The player may still be null after a failure, and onPlay then ignores presses.
            if (context != null) {
                context?.alert(R.string.generic_error, R.string.script_error_title) {
                    positiveButton(R.string.retry) {}
                }?.show()
            }
            Logger.e(e)
        }

    }

    /** AudioRecorderListener */
    private val recordingCallback: AudioRecorder.RecordingCallback
        get() = PromptRecordingCallback(this)

    /** AudioPlayerListener */
    private val playerCallback: BasePlayer.PlayerCallback
        get() = object : BasePlayer.PlayerCallback {
            // Hiding the record button while playback runs keeps the user from starting a
            // recording during it.
            override fun onStarted() {
                btnPlay.background = ResourcesCompat.getDrawable(resources, R.drawable.button_stop_playing, null)
                btnRecord.visibility = View.INVISIBLE
            }

            override fun onStopped() {
                btnPlay.background = ResourcesCompat.getDrawable(resources, R.drawable.button_start_playing, null)
                btnRecord.visibility = View.VISIBLE
                // The timer returns to the recorded length, or 0 when the duration is unknown.
                timerView.postData(prompt.file.duration ?: 0L)
            }
        }


    override fun onPause() {
        super.onPause()


        // Recording continues in the background only when the attribute is present and true. With
        // no key, or false, an active recording stops. A non-Boolean or null value under the key
        // makes the cast throw.
        if (!(prompt.attr.containsKey("accessBackgroundRecording") && prompt.attr["accessBackgroundRecording"] as Boolean)) {
            //not allowed to record in the background
            if (audioRecorder != null && audioRecorder!!.isRecording())
                audioRecorder!!.stopRecording()
        }
        // Playback stops on every pause, whatever the background setting.
        if (audioPlayer != null && audioPlayer!!.isPlaying)
            audioPlayer!!.stopPlaying()


        Logger.i("Audio Prompt Activity Paused")
        context?.let { DeviceUtilities.logDeviceExtraInfo(it) }
    }

    /**
     * The recorder is released and dropped unless background recording is allowed. Errors from
     * release are logged and the method goes on.
     */
    override fun onStop() {
        super.onStop()
        if (!(prompt.attr.containsKey("accessBackgroundRecording") && prompt.attr["accessBackgroundRecording"] as Boolean)) {
            if (audioRecorder != null) {
                try {
                    audioRecorder!!.release()
                } catch (e: RuntimeException) {
                    Logger.e(e)
                }

            }
            // Nulling the recorder makes the next initRecorder build a new one instead of taking
            // the early return.
            audioRecorder = null
        }

        if (audioPlayer != null) {
            try {
                audioPlayer!!.release()
            } catch (e: RuntimeException) {
                Logger.e(e)
            }

        }
        // The player is always dropped on stop, whatever the background setting. initRecorder
        // makes it again on the next onStart.
        audioPlayer = null
    }

    /**
     * Ids other than the five buttons fall through and are ignored.
     */
    override fun onButtonPressed(v: View) {
        when (v.id) {
            R.id.btn_record -> onRecord()
            R.id.btn_play -> onPlay()
            R.id.btn_skip -> onSkip()
            R.id.btn_submit -> onSubmit()
            R.id.btn_tx -> showTxDialog()
            else -> {
                // ignore
            }
        }
    }

    /**
     * A null transcription clears any stored text and shows the error icon again when one is
     * required.
     */
    override fun onSubmitTx(tx: String?) {
        toggleTxError(tx != null)
        prompt.file.transcription = tx
    }

    //region CLICK CALLBACKS
    private fun onRecord() {
        // A single button toggles between starting and stopping a recording based on the recorder
        // state. A null recorder, left by a failed init or after onStop, ignores the press.
        Logger.i("RECORD/STOP button pressed")
        if (audioRecorder != null) {
            if (!audioRecorder!!.isRecording()) {
                // This covers a recorder whose initialize failed in initRecorder.
                if (!audioRecorder!!.isInitialized) {
                    audioRecorder!!.initialize()
                }

                // Only the exact string "true" turns on the headset check. Any other value,
                // including null, records without Bluetooth.
                if ("true" == User.bluetooth) {
                    val headSet = isBluetoothHeadsetConnected()
                    Logger.i("Bluetooth device connected: " + headSet)

                    if (!headSet) {
                        context?.alert(R.string.bluetooth_error_message, R.string.bluetooth_error_title) {
                            positiveButton(R.string.retry) {}
                        }?.show()
                        return
                    }

                    // SCO is started before recording begins, and on the stop path it is stopped
                    // before stopRecording.
                    audioManager!!.startBluetoothSco()
                }

                Logger.i("Start recording prompt " + prompt.promptNum)
                // Recording goes to tmpPath. The final filePath is written only on submit or skip.
                audioRecorder!!.startRecording(prompt.file.tmpPath)

            } else {
                if ("true" == User.bluetooth) {
                    if (audioManager!!.isBluetoothScoOn) {
                        Logger.i("stopping bluetooth")
                        audioManager!!.stopBluetoothSco()
                    }
                }
                audioRecorder!!.stopRecording()
            }
        }
    }

    /**
     * The connection state of HEADSET or A2DP decides the result. The profile proxy listener only
     * closes the proxy it gets, so the return value does not wait for it. A missing or disabled
     * adapter gives false.
     */
    private fun isBluetoothHeadsetConnected(): Boolean {
        // getDefaultAdapter is null on devices without Bluetooth. The proxy is requested only
        // through ?., so the listener that dereferences the adapter runs only when it exists.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val serviceListener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                bluetoothAdapter.closeProfileProxy(profile, proxy)
            }

            override fun onServiceDisconnected(profile: Int) {}
        }
        bluetoothAdapter?.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)
        // An example: adapter enabled, HEADSET disconnected and A2DP connected gives true. Adapter
        // disabled gives false whatever the profile states.
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled &&
                (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ||
                        bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED))
    }

    /**
     * Toggles playback of the temporary recording, and does nothing when the player is null.
     */
    private fun onPlay() {
        Logger.i("PLAY button pressed")
        if (audioPlayer != null) {
            if (!audioPlayer!!.isPlaying) {
                audioPlayer!!.startPlaying(prompt.file.tmpPath)
            } else {
                audioPlayer!!.stopPlaying()
            }
        }
    }

    private fun onSkip() {
        // Runs after confirmation, or at once when the skip info has already been shown.
        val completion = {
            if (promptViewInterface != null && !promptViewInterface!!.allowSkipping()) {
                if (context != null) {
                    context!!.alert(R.string.max_skip_text, R.string.max_skip_reached_title) {
                        positiveButton(R.string.ok) { }
                    }.show()
                }
                Logger.i("Unable to skip prompt. Already skipped too many prompts."
                        + "Prompt num: " + prompt.promptNum + ". Type: " + "Audio prompt.")
            } else {
                Logger.i("Skipping prompt. Prompt num: " + prompt.promptNum + ". Type: " + "Audio prompt.")
                // Submit is disabled before the files are touched, so a tap during the skip cannot
                // submit a recording as well.
                btnSubmit.isEnabled = false

                // Delete any recording files and leave a blank file in their place
                try {
                    // All three recording paths are removed, and each is deleted only if it
                    // exists.
                    val paths = listOf(prompt.file.filePath, prompt.file.recordingTempPath, prompt.file.tmpPath)
                    for (path in paths) {
                        val file = File(path)
                        if (file.exists()) {
                            file.delete()
                        }
                    }

                    // An empty file at the final path stands for the skipped answer. If this or a
                    // delete throws IOException, an alert is shown, but the prompt is still marked
                    // skipped and submitted.
                    File(prompt.file.filePath).createNewFile()

                } catch (e: IOException) {
                    if (context != null) {
                        context!!.alert(R.string.generic_error, R.string.recording_error_title) {
                            positiveButton(R.string.retry) {}
                        }.show()
                    }
                }

                prompt.file.skipped = true

                promptViewInterface?.submitPrompt(prompt)
            }
        }

        // The confirmation dialog appears only while User.isSkipInfoShown is false, and Cancel
        // does nothing. This method never sets the flag.
        if (!User.isSkipInfoShown) {
            if (context != null) {
                val builder = AlertDialog.Builder(context!!)
                builder.setTitle(R.string.skip_prompt)
                builder.setMessage(R.string.skip_prompt_text)
                builder.setPositiveButton(R.string.skip) { _, _ -> completion() }
                builder.setNegativeButton(R.string.cancel) { _, _ -> }
                builder.show()
            }

        } else {
            completion()
        }
    }

    /**
     * Checks run in order: duration limits, then the transcription, then the file moves. The first
     * failing check alerts and returns without submitting.
     */
    private fun onSubmit() {
        Logger.i("SUBMIT button pressed")

        // Verify recording is within settings for duration
        val setting = Settings.getSetting("mic_recording")
        if (setting != null) {

            // The settings are in seconds and are scaled by 1000 to compare with the duration. An
            // example: min_duration 1.5 gives 1500, so a duration of 1200 is rejected as too
            // short.
            val minDuration = setting.getDouble("min_duration") * 1000
            val maxDuration = setting.getDouble("max_duration") * 1000
            val promptDuration = prompt.file.duration

            // An unknown duration skips both limit checks. A missing mic_recording setting skips
            // them as well.
            if (promptDuration != null) {
                if (promptDuration < minDuration) {
                    if (context != null) {
                        context!!.alert(R.string.audio_too_short_message, R.string.recording_error_title) {
                            positiveButton(R.string.ok) {}
                        }.show()
                    }
                    return
                }

                // A max of 0 or less turns off the upper limit.
                if (maxDuration > 0 && promptDuration > maxDuration) {
                    if (context != null) {
                        context?.alert(R.string.audio_too_long_message, R.string.recording_error_title) {
                            positiveButton(R.string.ok) {}
                        }?.show()
                    }
                    return
                }
            }
        }

        // Verify transcription is provided
        if (prompt.requiresTx) {
            // A missing transcription blocks submission while one is required, so writeFile never
            // receives null on this path.
            if (prompt.file.transcription == null) {
                if (context != null) {
                    context!!.alert(R.string.no_transcription_message, R.string.recording_error_title) {
                        positiveButton(R.string.ok) { }
                    }.show()
                }

                return
            }
        }

        // The old final file is deleted before the rename. After that the temporary path no longer
        // holds the recording.
        try {
            val recordingPath = prompt.file.filePath
            val recordingFile = File(recordingPath)
            if (recordingFile.exists())
                recordingFile.delete()

            val recording = File(prompt.file.tmpPath)
            recording.renameTo(recordingFile)

            // Any earlier transcription file is deleted, then the current text is written in its
            // place.
            if (prompt.requiresTx) {
                val txFilePath = prompt.file.txPath
                val txFile = File(txFilePath)
                if (txFile.exists()) {
                    txFile.delete()
                }

                val filePath = txFile.absolutePath
                writeFile(filePath, prompt.file.transcription)
            }

        } catch (e: IOException) {
            // PrintWriter's FileNotFoundException and UnsupportedEncodingException are both
            // IOExceptions, so they end here and the prompt is not submitted.
            if (context != null)
                context!!.alert(R.string.generic_error, R.string.file_error) {
                    positiveButton(R.string.retry) {}
                }.show()
            Logger.e(e)
            return
        }

        // Clearing the flag means a prompt skipped earlier and then recorded is submitted as
        // answered.
        prompt.file.skipped = false
        promptViewInterface?.submitPrompt(prompt)
    }

    @Suppress("UNCHECKED_CAST")
    private fun showTxDialog() {
        val tx = prompt.file.transcription
        val txHint = prompt.txType.value
        val allowTextInput = prompt.txType == TxType.TEXT
        val predictedText = prompt.file.predictedTx
        // Choice values are read only for non-text types. as? yields null when the attribute is
        // missing or not a List, and the cast does not check the element types.
        val txValues = if (prompt.txType == TxType.TEXT) null else prompt.attr["txValues"] as? List<String>
        val txPredictionType = prompt.txPredictionType.value

        val txDialog = TranscriptionDialog.newInstance(tx, allowTextInput, predictedText, txValues, txHint, txPredictionType)
        // The dialog is kept in asrCallback, which is internal and so reachable from the rest of
        // the module.
        asrCallback = txDialog
        // The dialog's target is this fragment, which implements OnSubmitTxListener and receives
        // its result in onSubmitTx.
        txDialog.setTargetFragment(this, 0)
        txDialog.show(activity?.supportFragmentManager, null)
    }


    /**
     * Shows the icon only for a required transcription that is missing. In every other case it is
     * hidden.
     */
    private fun toggleTxError(hasTx: Boolean) {
        if (prompt.requiresTx && !hasTx) {
            txError.visibility = View.VISIBLE
        } else {
            txError.visibility = View.INVISIBLE
        }
    }

    /**
     * Redraw the buttons.
     *
     * @param recorded if the prompt contains audio to play back and submit
     */
    internal fun redrawButtons(recorded: Boolean) {
        // The record button always goes back to its start drawable and becomes visible, whether or
        // not audio exists.
        btnRecord.background = ResourcesCompat.getDrawable(resources, R.drawable.button_start_recording, null)
        btnRecord.visibility = View.VISIBLE

        if (recorded) {
            btnPlay.visibility = View.VISIBLE
            btnSubmit.visibility = View.VISIBLE

            // The timer shows the stored duration only when one is known. Otherwise it keeps its
            // current text.
            val duration = prompt.file.duration
            if (duration != null) {
                timerView.postData(duration)
            }
        } else {
            btnPlay.visibility = View.INVISIBLE
            btnSubmit.visibility = View.INVISIBLE
        }

        // Skip is only ever enabled here and never disabled.
        if (prompt.skippable) {
            btnSkip.isEnabled = true
        }
    }

    internal fun enableButtons() {
        btnRecord.isEnabled = true
        btnPlay.isEnabled = true
        btnSubmit.isEnabled = true

        if (prompt.skippable) {
            btnSkip.isEnabled = true
        }
    }


    /**
     * When the prompt is skippable, skip stays enabled while the other three buttons are disabled.
     */
    internal fun disableButtons() {
        btnRecord.isEnabled = false
        btnPlay.isEnabled = false
        btnSubmit.isEnabled = false

        if (prompt.skippable) {
            btnSkip.isEnabled = true
        }
    }


    //endregion

    //region FILE OPERATIONS

    @Throws(FileNotFoundException::class, UnsupportedEncodingException::class)
    private fun writeFile(filepath: String, content: String?) {
        // Null content writes nothing and creates no file. Otherwise the file is created or
        // truncated and the text is written as UTF-8, followed by a line separator.
        if (content != null) {
            val writer = PrintWriter(filepath, "UTF-8")
            writer.println(content)
            writer.close()
        }
    }


    //endregion

}
