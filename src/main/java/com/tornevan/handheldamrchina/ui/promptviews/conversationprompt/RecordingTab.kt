/*
 * Records one take at a time, for either of two speakers, into a single path supplied by the
 * parent fragment, plays it back, and passes accepted takes to the parent through
 * RecordingInterface. onCreate binds the parent, onStart asks for microphone permission and builds
 * the recorder and player, onPause stops any recording or playback, and onStop releases both so
 * that the next onStart builds them again. Taps go through onClick, while the recorder and player
 * callbacks decide which buttons are shown, highlighted or enabled. The Done button checks the
 * take's duration against the mic_recording setting before calling addFile.
 */
package com.tornevan.handheldamrchina.ui.promptviews.conversationprompt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.audio.AudioPlayer
import com.tornevan.handheldamrchina.audio.AudioRecorder
import com.tornevan.handheldamrchina.audio.audioplayers.BasePlayer
import com.tornevan.handheldamrchina.models.Settings
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.ui.promptviews.ConvoRecordButton
import com.tornevan.handheldamrchina.ui.promptviews.NoiseMeterView
import com.tornevan.handheldamrchina.ui.promptviews.TimerView

import java.io.File

import org.jetbrains.anko.alert

/**
 * Request code that onRequestPermissionsResult matches to recognise the microphone request.
 */
private const val REQUEST_AUDIO_RECORDING = 1

/**
 * Speaker numbers are stored in currentSpeaker, choose which record button is highlighted and are
 * passed to addFile.
 */
private const val SPEAKER_1 = 1
private const val SPEAKER_2 = 2

// Loads the settings from the user's resource path, with the bundled defaults as fallback.
fun loadSettings(context: Context?) {
    if (context != null) {
        // resourcePath must already be set; the !! throws if it is null. When context is null,
        // nothing is loaded.
        val resourcePath = User.resourcePath!!
        val settingsFile = File(resourcePath, "settings.json")
        val settingsSchemaFile = File(resourcePath, "settings_schema.json")
        val defaultJSON = context.assets.open("settings_default.json")
        Settings.load(settingsFile, settingsSchemaFile, defaultJSON)
    }
}

/**
 * Fragment to record and play back conversation turns for two speakers.
 */
class RecordingTab : Fragment(), View.OnClickListener {

    /**
     * Time of the last accepted tap, used by the debounce in onClick.
     */
    private var mLastClickTime: Long = 0

    private var audioRecorder: AudioRecorder? = null
    private var audioPlayer: AudioPlayer? = null

    /**
     * rms and duration are filled in by the recorder's onStopped callback, and currentSpeaker by
     * onRecord; Done passes all three to addFile.
     */
    private var rms: Double? = null
    private var duration: Long? = null
    private var currentSpeaker: Int? = null

    private var audioManager: AudioManager? = null
    private lateinit var recordingInterface: RecordingInterface
    private var promptText: String? = null
    /**
     * Every take goes to this one path, and whether a file exists there decides if Play and Done
     * are shown.
     */
    private lateinit var recordingPath: String

    lateinit var webView: WebView
    private lateinit var btnRecordSpkr1: ConvoRecordButton
    private lateinit var btnRecordSpkr2: ConvoRecordButton
    private lateinit var btnPlay: AppCompatButton
    private lateinit var btnDone: AppCompatButton
    private lateinit var btnSubmitAll: AppCompatButton
    private lateinit var timerView: TimerView
    private lateinit var noiseMeterView: NoiseMeterView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This fragment must be hosted as a child of a fragment that implements
        // RecordingInterface; otherwise this cast throws.
        recordingInterface = parentFragment as RecordingTab.RecordingInterface
        promptText = recordingInterface.getPromptText()
        recordingPath = recordingInterface.getRecordingPath()
        audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_prompt_conversation_record, container, false) as ViewGroup

        webView = view.findViewById(R.id.web_view)

        btnRecordSpkr1 = ConvoRecordButton(context, view.findViewById(R.id.btn_record_spkr1), view.findViewById(R.id.tv_spkr_1))
        btnRecordSpkr2 = ConvoRecordButton(context, view.findViewById(R.id.btn_record_spkr2), view.findViewById(R.id.tv_spkr_2))

        btnPlay = view.findViewById(R.id.btn_play)
        timerView = TimerView(view.findViewById(R.id.tv_timer))
        noiseMeterView = NoiseMeterView(view.findViewById(R.id.rms_bar), view.findViewById(R.id.tv_rms))

        btnDone = view.findViewById(R.id.btn_done)
        btnSubmitAll = view.findViewById(R.id.btn_submit)

        // The prompt HTML is loaded with no base URL.
        webView.loadDataWithBaseURL(null, recordingInterface.getPromptText(), "text/html", "UTF-8", null)
        webView.settings?.setDefaultFixedFontSize(20)

        btnRecordSpkr1.button.setOnClickListener(this)
        btnRecordSpkr2.button.setOnClickListener(this)
        btnPlay.setOnClickListener(this)
        btnDone.setOnClickListener(this)
        btnSubmitAll.setOnClickListener(this)

        // A file left at the path, for example when the pager recreates this view after addFile,
        // brings back Play and Done.
        redrawButtons(File(recordingPath).exists())

        return view
    }

    override fun onStart() {
        super.onStart()
        context?.let {
            // The check runs on every start because onStop releases the recorder and player.
            if (ContextCompat.checkSelfPermission(it, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                try {
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_RECORDING)
                } catch (e: RuntimeException) {
                    it.alert(R.string.permissions_not_set_error, R.string.permissions_required_title) {
                        // The dialog cannot be cancelled, so tapping OK closes the activity
                        // instead of leaving the screen without a microphone.
                        positiveButton(android.R.string.ok, {activity?.finish()})
                        isCancelable = false
                    }.show()
                    Logger.e(e)
                }

            } else {
                initRecorder()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_AUDIO_RECORDING -> {
                // An empty result array is ignored, so neither the recorder nor an alert is set
                // up.
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        initRecorder()
                    } else {
                        context?.alert(R.string.permissions_not_set_error, R.string.permissions_required_title) {
                            positiveButton(android.R.string.ok, {activity?.finish()})
                            isCancelable = false
                        }?.show()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        audioRecorder?.run {
            if (isRecording())
                stopRecording()
        }
        audioPlayer?.run {
            if (isPlaying)
                stopPlaying()
        }
    }

    override fun onStop() {
        // Reset
        super.onStop()
        // Each release has its own try, so a failure releasing the recorder does not skip the
        // player. Nulling both afterwards makes initRecorder build new ones on the next start.
        try {
            audioRecorder?.release()
        } catch (e: RuntimeException) {
            Logger.e(e)
        }
        try {
            audioPlayer?.release()
        } catch (e: RuntimeException) {
            Logger.e(e)
        }
        audioRecorder = null
        audioPlayer = null
    }

    private fun initRecorder() {
        // Runs only when no usable recorder exists, so repeated starts do not replace a working
        // one.
        if (audioRecorder == null || audioRecorder?.isInitialized == false) {
            // Settings are reloaded before the recorder is built; onClick later reads
            // mic_recording from them.
            loadSettings(context)
            try {
                audioRecorder = AudioRecorder()
                audioRecorder?.initialize()
                audioRecorder?.setRecordingCallback(getRecordingCallback())
                // Recorder and player both feed the same timer view, and the recorder also feeds
                // the noise meter.
                audioRecorder?.setTimer { d ->
                    timerView.postData(d)
                }
                audioRecorder?.setNoiseMeter { r, d ->
                    noiseMeterView.postData(r, d)
                }
                audioPlayer = AudioPlayer()
                audioPlayer?.setPlayerCallback(getPlayerCallback())
                audioPlayer?.setTimer { d ->
                    timerView.postData(d)
                }
            } catch (e: Exception) {
                context?.alert(R.string.generic_error, R.string.script_error_title) {
                    positiveButton(android.R.string.ok, {})
                }?.show()
                Logger.e(e)
            }
        }
    }

    override fun onClick(view: View) {
        // ensure user doesn't send multiple times if they rapidly press the submit button
        // SystemClock.elapsedRealtime is used as it counts the time since boot
        if (SystemClock.elapsedRealtime() - mLastClickTime < 300) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        // Click listeners
        when (view.id) {
            R.id.btn_record_spkr1 -> { onRecord(SPEAKER_1) }
            R.id.btn_record_spkr2 -> { onRecord(SPEAKER_2) }
            R.id.btn_play -> { onPlay() }
            R.id.btn_done -> {
                val isRecorded = File(recordingPath).exists()
                // The limits are in seconds and are converted to milliseconds. With min_duration
                // 1.5, a 1200 ms take is rejected as too short. A max of 0 or less turns off the
                // upper limit. With no setting or no duration, no check is made.
                Settings.getSetting("mic_recording")?.let {
                    val min = 1000 * it.getDouble("min_duration")
                    val max = 1000 * it.getDouble("max_duration")
                    // A local copy of the mutable property lets the null check smart-cast it.
                    val duration = duration

                    if (duration != null) {
                        if (duration < min) {
                            context?.alert(R.string.audio_too_short_message, R.string.recording_error_title) {
                                isCancelable = false
                                positiveButton(android.R.string.ok, {})
                            }?.show()
                            return
                        } else if (max > 0 && duration > max) {
                            context?.alert(R.string.audio_too_long_message, R.string.recording_error_title) {
                                isCancelable = false
                                positiveButton(android.R.string.ok, {})
                            }?.show()
                            return
                        }
                    }
                }

                // Buttons are disabled before the take is handed over, so another tap cannot add
                // it twice. currentSpeaker is the speaker chosen in onRecord for this take.
                disableButtons()
                recordingInterface.addFile(recordingPath, currentSpeaker!!, duration, rms)
            }
            R.id.btn_submit -> { recordingInterface.submitAll() }
        }
    }

    /**
     * One method both starts and stops recording, depending on the recorder's state. While
     * recording, the other speaker's button is hidden, so only the active speaker's button can
     * stop it.
     */
    private fun onRecord(speakerNum: Int) {
        Logger.i("RECORD/STOP button pressed")
        currentSpeaker = speakerNum
        audioRecorder?.let {
            if (!it.isRecording()) {
                if (!it.isInitialized)
                    it.initialize()
                // With Bluetooth selected, recording does not start unless a headset is connected,
                // and SCO is started before recording so the headset microphone is used.
                if ("true" == User.bluetooth) {
                    val isBluetoothHeadsetConnected = isBluetoothHeadsetConnected()
                    Logger.i("Bluetooth device connected: $isBluetoothHeadsetConnected")
                    if (!isBluetoothHeadsetConnected) {
                        context?.alert(R.string.bluetooth_error_message, R.string.bluetooth_error_title) {
                            positiveButton(android.R.string.ok, {})
                        }?.show()
                        return
                    }
                    audioManager!!.startBluetoothSco()
                }
                it.startRecording(recordingPath)
            } else {
                // SCO is stopped only if it is on.
                if ("true" == User.bluetooth && audioManager!!.isBluetoothScoOn) {
                    Logger.i("stopping bluetooth")
                    audioManager!!.stopBluetoothSco()
                }
                it.stopRecording()
            }
        }
    }

    /**
     * The result comes straight from the HEADSET and A2DP connection states. The profile proxy
     * listener runs later, only logs the connected devices and has no effect on the result.
     */
    private fun isBluetoothHeadsetConnected(): Boolean {

        val btAdapter = BluetoothAdapter.getDefaultAdapter()

        // Logs the type and name of every connected headset device
        val proxyServiceListener = object: BluetoothProfile.ServiceListener {
            override fun onServiceDisconnected(profile: Int) {
                // ignore
            }

            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                val devices: List<BluetoothDevice> =
                    proxy.getConnectedDevices()
                for (device in devices) {
                    // device.getType() returns the following:
                    // DEVICE_TYPE_CLASSIC = 1;
                    // DEVICE_TYPE_DUAL = 3;
                    // DEVICE_TYPE_LE = 2;
                    // DEVICE_TYPE_UNKNOWN = 0;

                    when (device.getType()) {
                        BluetoothDevice.DEVICE_TYPE_CLASSIC -> {
                            Logger.i("BLUETOOTH TYPE: Classic - BR/EDR devices")
                        }
                        BluetoothDevice.DEVICE_TYPE_DUAL -> {
                            Logger.i("BLUETOOTH TYPE: Dual Mode - BR/EDR/LE")
                        }
                        BluetoothDevice.DEVICE_TYPE_LE -> {
                            Logger.i("BLUETOOTH TYPE: Low Energy - LE-only")
                        }
                        else -> {
                            Logger.i("BLUETOOTH TYPE: Unknown")
                        }
                    }

                    Logger.i("BLUETOOTH NAME: ${device.getName()}")
                }
                val adapter = BluetoothAdapter.getDefaultAdapter()
                // The proxy is closed once the devices have been logged.
                adapter.closeProfileProxy(profile, proxy)
            }
        }

        if (btAdapter != null) {
            btAdapter.getProfileProxy(context, proxyServiceListener, BluetoothProfile.HEADSET)
        }

        return (btAdapter != null && btAdapter.isEnabled()
                && (btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                || btAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED))
    }

    /**
     * Toggles playback of the take at recordingPath.
     */
    private fun onPlay() {
        Logger.i("PLAY button pressed")
        audioPlayer?.let {
            if (!it.isPlaying) {
                it.startPlaying(recordingPath)
            } else {
                it.stopPlaying()
            }
        }
    }

    private fun getRecordingCallback(): AudioRecorder.RecordingCallback {
        return object : AudioRecorder.RecordingCallback {
            /**
             * Highlights the active speaker's button and hides the other one; the else branch
             * covers speaker 2 and a null speaker. Play, Done and Submit are hidden while
             * recording.
             */
            override fun onStart() {
                when (currentSpeaker) {
                    SPEAKER_1 -> {
                        btnRecordSpkr1.updateBackground(true)
                        btnRecordSpkr2.hide()
                    }
                    else -> {
                        btnRecordSpkr2.updateBackground(true)
                        btnRecordSpkr1.hide()
                    }
                }
                btnPlay.visibility = View.INVISIBLE
                btnDone.visibility = View.INVISIBLE
                btnSubmitAll.visibility = View.INVISIBLE
            }

            /**
             * Buttons stay disabled from the moment recording stops until onStopped or onFailure
             * enables them again.
             */
            override fun onStop() {
                disableButtons()
            }

            /**
             * Stores the take's duration and rms for Done, shows the final time, and redraws as
             * recorded.
             */
            override fun onStopped(d: Long?, r: Double?) {
                duration = d
                rms = r
                timerView.postData(d ?: 0)
                noiseMeterView.reset()
                redrawButtons(true)
                enableButtons()
            }

            /**
             * Redraws as not recorded, hiding Play and Done, and re-enables the buttons so the
             * user can try again.
             */
            override fun onFailure() {
                timerView.reset()
                noiseMeterView.reset()
                redrawButtons(false)
                enableButtons()
                context?.alert(R.string.generic_error, R.string.recording_error_title) {
                    positiveButton(android.R.string.ok, {})
                }?.show()
            }
        }
    }

    private fun getPlayerCallback(): BasePlayer.PlayerCallback {
        return object : BasePlayer.PlayerCallback {

            /**
             * Both record buttons are hidden during playback. On stop they come back, and the
             * timer shows the take's duration again.
             */
            override fun onStarted() {
                btnPlay.background = ResourcesCompat.getDrawable(resources, R.drawable.button_stop_playing, null)
                btnRecordSpkr1.hide()
                btnRecordSpkr2.hide()
            }

            override fun onStopped() {
                btnPlay.background = ResourcesCompat.getDrawable(resources, R.drawable.button_start_playing, null)
                btnRecordSpkr1.show()
                btnRecordSpkr2.show()
                timerView.postData(duration ?: 0)
            }
        }
    }

    /**
     * Resets both record buttons and sets Play and Done from recorded. The Done label swaps
     * #RECORDING# for the speaker, for example "Recording 2". Submit-all visibility is decided
     * last by allowSubmitAll, which overrides the value set in the recorded branch.
     */
    private fun redrawButtons(recorded: Boolean) {
        btnRecordSpkr1.updateBackground(false)
        btnRecordSpkr2.updateBackground(false)
        btnRecordSpkr1.show()
        btnRecordSpkr2.show()

        if (recorded) {
            btnPlay.visibility = View.VISIBLE
            btnDone.visibility = View.VISIBLE
            currentSpeaker?.let { btnDone.text = getString(R.string.done).replace("#RECORDING#", "Recording $it") }
            duration?.let { timerView.postData(it) }
            btnSubmitAll.visibility = View.INVISIBLE
        } else {
            btnPlay.visibility = View.INVISIBLE
            btnDone.visibility = View.INVISIBLE
        }

        if (recordingInterface.allowSubmitAll()) {
            btnSubmitAll.visibility = View.VISIBLE
        } else {
            btnSubmitAll.visibility = View.INVISIBLE
        }
    }

    private fun enableButtons() {
        btnRecordSpkr1.enable()
        btnRecordSpkr2.enable()
        btnPlay.isEnabled = true
        btnDone.isEnabled = true
        btnSubmitAll.isEnabled = true
    }

    private fun disableButtons() {
        btnRecordSpkr1.disable()
        btnRecordSpkr2.disable()
        btnPlay.isEnabled = false
        btnDone.isEnabled = false
        btnSubmitAll.isEnabled = false
    }

    /**
     * Implemented by the parent fragment, which owns the prompt and its files; duration and rms in
     * addFile default to null.
     */
    interface RecordingInterface {
        fun getPromptText(): String
        fun getRecordingPath(): String
        fun allowSubmitAll(): Boolean
        fun submitAll()
        fun addFile(recordingPath:String, speakerNum:Int, duration:Long? = null, rms:Double? = null)
    }

}
