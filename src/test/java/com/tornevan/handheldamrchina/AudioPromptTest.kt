/*
 * Drives the audio prompt screen under Robolectric with a scripted microphone and checks what each
 * take leaves behind. speak synthesizes speech with external tools and installs it as the
 * AudioRecord source. toRecording logs in and reaches the first recording prompt. record taps
 * through one take while the test advances the clock. The test then checks the WAV, timer,
 * playback visibility, transcription dialog, submit checks and upload to the test server. Other
 * tests call the recorder, float WAV player, noise meter and header writer directly. speak must
 * run before record, because record waits on the mic that speak's provider sets.
 */
package com.tornevan.handheldamrchina

import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.tornevan.handheldamrchina.audio.AudioConfig
import com.tornevan.handheldamrchina.audio.AudioPlayer
import com.tornevan.handheldamrchina.audio.AudioRecorder
import com.tornevan.handheldamrchina.audio.NoiseMeter
import com.tornevan.handheldamrchina.audio.WaveHeaderWriter
import com.tornevan.handheldamrchina.audio.audioplayers.BasePlayer
import com.tornevan.handheldamrchina.models.Settings
import com.tornevan.handheldamrchina.ui.promptviews.AudioPromptView
import com.tornevan.handheldamrchina.ui.promptviews.NoiseMeterView
import com.tornevan.handheldamrchina.ui.promptviews.TranscriptionDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.sin

class AudioPromptTest : AppTestBase() {
    /** The microphone: [pcm] (16 kHz mono 16-bit) and then silence, each read taking as long as its audio lasts. */
    class Mic(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts every byte handed out, silence included, so it can grow past pcm.size. It is
         * volatile because the recorder's thread writes it while the test thread polls it.
         */
        @Volatile var read = 0
        override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
            val n = minOf(sizeInBytes, buffer.remaining())
            // At 16 kHz mono 16-bit, audio is 32 bytes per millisecond, so this sleep makes a read
            // last as long as the audio it returns. For example, 3200 bytes sleeps 100 ms.
            Thread.sleep(n / 32L)
            // The part of the n bytes still taken from pcm. For example, with pcm 10000 bytes,
            // read 9000 and n 3200, speech is 1000 and 2200 zero bytes follow. Once read passes
            // the end, speech is 0 and the whole read is silence.
            val speech = minOf(n, maxOf(pcm.size - read, 0))
            // minOf keeps the offset within pcm after read has passed its end; speech is then 0,
            // so nothing is copied from it.
            buffer.put(pcm, minOf(read, pcm.size), speech).put(ByteArray(n - speech))
            // Advances by n rather than speech, so read equals the total bytes given, which the
            // first test compares with the WAV's data length.
            read += n
            return n
        }
        /**
         * True once every byte of pcm has been handed out.
         */
        val spoken get() = read >= pcm.size
    }

    /**
     * Points at the Mic of the most recently created AudioRecord. It is lateinit, so record checks
     * isInitialized before the first one exists.
     */
    @Volatile private lateinit var mic: Mic

    /**
     * Clears the source so a later test's AudioRecord does not keep reading this test's speech.
     */
    @After
    fun unplug() = ShadowAudioRecord.clearSource()

    /** Speaks [text] into the microphone (espeak-ng, then sox to 16 kHz mono 16-bit). */
    private fun speak(text: String) {
        val wav = File.createTempFile("speech", ".wav")
        val raw = File.createTempFile("speech", ".raw")
        // espeak-ng writes the sentence as a WAV at speed 130. sox converts it to raw signed
        // 16-bit little-endian at 16 kHz mono, padding 0.3 s of silence before and 0.5 s after.
        for (cmd in listOf(listOf("espeak-ng", "-v", "en-us", "-s", "130", "-w", wav.path, text),
                listOf("sox", wav.path, "-t", "raw", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", raw.path, "pad", "0.3", "0.5"))) {
            // The command name is the assertion message, so a missing tool or a non-zero exit
            // names which step failed; inheritIO shows the tool's own output.
            assertEquals(cmd[0], 0, ProcessBuilder(cmd).inheritIO().start().waitFor())
        }
        val pcm = raw.readBytes()
        // Each AudioRecord (one a prompt screen) hears the speech once.
        val mics = java.util.concurrent.ConcurrentHashMap<android.media.AudioRecord, Mic>()
        // getOrPut gives one AudioRecord the same Mic on every call, while a new AudioRecord gets
        // a fresh Mic that starts from byte 0 of the speech.
        ShadowAudioRecord.setSourceProvider { record -> mics.getOrPut(record) { Mic(pcm).also { mic = it } } }
        // The temp files can go once pcm is in memory; every Mic shares that array.
        wav.delete(); raw.delete()
    }

    /** PIN login of demo project 1001, then Next on its instruction: the first recording prompt, READ1. */
    private fun toRecording(): MainActivity {
        val main = pinSession()
        tap(main.findViewById(R.id.btn_next))
        // audio() stays null until the current screen is an AudioPromptView, so this waits for the
        // recording prompt to appear.
        waitFor { main.audio() != null }
        // From here frames take no time: the clock runs only as the test says (the recordings' lengths).
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        return main
    }

    private fun MainActivity.audio() = screen() as? AudioPromptView
    private fun MainActivity.button(id: Int) = findViewById<View>(id)

    /** Record: waits until the microphone is read (or has said all), the clock runs [ms], stop: the WAV is written. */
    private fun MainActivity.record(ms: Long, whole: Boolean = false) {
        tap(button(R.id.btn_record))
        // Waiting for the first read ensures the recorder is running before the clock moves. With
        // whole, it waits until all the speech has been given, so the take contains it.
        waitFor { ::mic.isInitialized && if (whole) mic.spoken else mic.read > 0 }
        // Advances the clock by ms, which with zero-delay frames is the take's length apart from
        // the 0.3 s the stop tap adds.
        idleFor(ms)
        tap(button(R.id.btn_record))
        // The spinner shows while the take is finished off; its return to INVISIBLE is taken as
        // the WAV being complete.
        waitFor { button(R.id.spinner).visibility == View.INVISIBLE }
    }

    /**
     * Returns the shown alert's message and dismisses it; the !! fails the test when no alert is
     * up.
     */
    private fun alertMessage() = alertShown()!!.second.also { ShadowDialog.getLatestDialog().dismiss() }

    /** Opens the transcription dialog with the pencil button. */
    private fun MainActivity.txDialog(): AlertDialog {
        tap(button(R.id.btn_tx))
        // last() takes the most recently added TranscriptionDialog when earlier ones are still in
        // the fragment manager.
        return supportFragmentManager.fragments.filterIsInstance<TranscriptionDialog>().last().dialog as AlertDialog
    }

    /**
     * The first 44 bytes hold a canonical WAV header, read little-endian as RIFF fields are
     * stored.
     */
    private fun header(wav: File) = ByteBuffer.wrap(wav.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun recordPlayTranscribeAndSubmitUploadsTheWav() {
        speak("the weather is nice today")
        val main = toRecording()
        val prompt = main.audio()!!.prompt
        assertEquals("READ1", prompt.corpusCode)
        // Before any take, Submit is hidden and the missing-transcription marker is shown.
        assertEquals(View.INVISIBLE, main.button(R.id.btn_submit).visibility)
        assertEquals(View.VISIBLE, main.button(R.id.tx_error).visibility)

        main.record(2000, whole = true)
        val wav = File(prompt.file.tmpPath)
        assertEquals(View.VISIBLE, main.button(R.id.btn_play).visibility)
        // The clock ran 2 s while speaking and 0.3 s to the tap on stop.
        assertEquals(2300L, prompt.file.duration)
        // The timer shows minutes, seconds and hundredths: 2300 ms becomes 00:02.30.
        assertEquals("00:02.30", main.findViewById<TextView>(R.id.tv_timer).text.toString())
        // The level is in dB; above -40 means speech was heard rather than the silence that
        // follows it.
        assertTrue(prompt.file.rms!! > -40)
        // A valid RIFF header with the sizes of the recorded samples: what the microphone gave, nothing else.
        val format = AudioSystem.getAudioFileFormat(wav)
        // 16000 Hz, 16-bit, mono, signed, not big-endian, matching what the Mic gives.
        assertEquals(AudioFormat(16000f, 16, 1, true, false).toString(), format.format.toString())
        // Two bytes per mono 16-bit frame, so the frame count is the data size halved.
        assertEquals((wav.length() - 44) / 2, format.frameLength.toLong())
        assertEquals(wav.length() - 8, header(wav).getInt(4).toLong())
        assertEquals(mic.read.toLong(), wav.length() - 44)

        // Play: the recording button hides until the player is done.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.path), ShadowMediaPlayer.MediaInfo(mic.read / 32, 0))
        tap(main.button(R.id.btn_play))
        assertEquals(View.INVISIBLE, main.button(R.id.btn_record).visibility)
        idleFor(mic.read / 32L)
        assertEquals(View.VISIBLE, main.button(R.id.btn_record).visibility)

        // The speech stand-in's prediction is offered word by word in the text box.
        val dialog = main.txDialog()
        val box = dialog.findViewById<EditText>(R.id.et_tx) as AutoCompleteTextView
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.dropdown_tx).visibility)
        waitFor(30) { box.adapter.count > 0 }
        val predicted = prompt.file.predictedTx!!
        assertTrue(predicted, predicted.split(" ").any { it in listOf("the", "weather", "is", "nice", "today") })
        val words = (0 until box.adapter.count).map { box.adapter.getItem(it) }
        // The suggestions are the predicted text split on single spaces, in order.
        assertEquals(predicted.split(" "), words)
        box.setText("  the weather is nice today ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(View.INVISIBLE, main.button(R.id.tx_error).visibility)

        // Read before Submit so the uploaded copy can be compared byte for byte with the take.
        val bytes = wav.readBytes()
        tap(main.button(R.id.btn_submit))
        assertEquals("1 / 5", main.toolbarTitle())
        assertEquals("ANSWER1", main.audio()!!.prompt.corpusCode)
        // Uploads are named by the prompt's number and corpus code, here 2_READ1.
        waitFor(30) { uploadInfo("2_READ1")?.get("uploaded") == "true" }
        assertArrayEquals(bytes, serverFile("pins/100001/uploads/2_READ1/100001_2_READ1.wav").readBytes())
        assertEquals("the weather is nice today", uploadInfo("2_READ1")!!["transcription"])
        assertEquals(predicted, uploadInfo("2_READ1")!!["predictedTx"])
    }

    @Test
    fun durationLimitsAndTranscriptionAreCheckedOnSubmit() {
        speak("hello")
        val main = toRecording()
        val prompt = main.audio()!!.prompt
        // Settings of all_prompts: min_duration 1 s, max_duration 30 s.
        main.record(0)
        tap(main.button(R.id.btn_submit))
        assertEquals("The recording is too short. Please record it again.", alertMessage())
        // 31 s plus the tap's 0.3 s is over the 30 s maximum.
        main.record(31_000)
        tap(main.button(R.id.btn_submit))
        assertEquals("The recording is too long. Please record it again.", alertMessage())
        // 1.3 s is within the limits, so the next check reached is the missing transcription.
        main.record(1_000)
        tap(main.button(R.id.btn_submit))
        assertEquals("Please add a transcription before submitting.", alertMessage())
        // Blanks are no transcription.
        val dialog = main.txDialog()
        dialog.findViewById<EditText>(R.id.et_tx).setText("   ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(prompt.file.transcription)
        assertEquals(View.VISIBLE, main.button(R.id.tx_error).visibility)
        assertEquals("READ1", main.audio()!!.prompt.corpusCode)
        // Submit was refused, so no file exists at the prompt's final path.
        assertFalse(File(prompt.file.filePath).exists())
    }

    @Test
    fun withBackgroundRecordingThePlayerComesBackWhenTheScreenStartsAgain() {
        speak("hello")
        val main = toRecording()
        val prompt = main.audio()!!.prompt
        @Suppress("UNCHECKED_CAST")
        (prompt.attr as MutableMap<String, Any>)["accessBackgroundRecording"] = true
        main.record(1_000)
        // Settings from the drawer and back: the prompt's screen stops and starts again, and keeps its recorder.
        main.toSettingsAndBack()
        // Gives the shadow player a 1000 ms length for the take so Play can start after the screen
        // restarts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(prompt.file.tmpPath), ShadowMediaPlayer.MediaInfo(1000, 0))
        tap(main.button(R.id.btn_play))
        assertEquals(View.INVISIBLE, main.button(R.id.btn_record).visibility)
    }

    @Test
    fun stopRightAfterStartEndsTheRecording() {
        // Loads settings from the bundled default JSON so AudioRecorder has its configuration
        // without a logged-in session.
        Settings.load(File("none"), File("none"), context.assets.open("settings_default.json"))
        val events = CopyOnWriteArrayList<String>()
        val recorder = AudioRecorder()
        recorder.setRecordingCallback(object : AudioRecorder.RecordingCallback {
            override fun onStart() { events += "start" }
            override fun onStop() { events += "stop" }
            // Both ending callbacks record done, so the test checks only that the sequence ends
            // after stop, not how.
            override fun onStopped(duration: Long?, rms: Double?) { events += "done" }
            override fun onFailure() { events += "done" }
        })
        recorder.initialize()
        recorder.startRecording(File(context.filesDir, "take.wav").path)
        // Stop comes straight after start, before the recorder's thread has necessarily read
        // anything.
        recorder.stopRecording()
        // The callbacks may arrive from the recorder's thread, hence the wait and the
        // CopyOnWriteArrayList.
        waitFor { events.size == 3 }
        assertEquals(listOf("start", "stop", "done"), events)
        assertFalse(recorder.isRecording())
        recorder.release()
    }

    @Test
    fun floatWavePlayerReportsLongPositionsAndEndsItsThreadOnRelease() {
        // 32-bit float, 48 kHz mono: 2.5 million frames (52 s), past the 2^31 / 1000 frames where milliseconds overflow an Int.
        val wav = File.createTempFile("long", ".wav")
        // A file of 44 header bytes plus 4 bytes for each of 2.5 million float frames.
        RandomAccessFile(wav, "rw").use { it.setLength(44 + 4 * 2_500_000L) }
        val player = AudioPlayer(AudioConfig(48000, 32, 1, "wav"))
        val positions = CopyOnWriteArrayList<Long>()
        var pause = 0L
        // Runs on each AudioTrack write: it records the player's position, then sleeps pause ms to
        // slow the writes down.
        val track = ShadowAudioTrack.OnAudioDataWrittenListener { _, _, _ -> positions += player.currentPosition; Thread.sleep(pause) }
        ShadowAudioTrack.addAudioDataListener(track)
        var stops = 0
        player.setPlayerCallback(object : BasePlayer.PlayerCallback {
            override fun onStarted() {}
            override fun onStopped() { stops++ }
        })
        try {
            player.startPlaying(wav.path)
            waitFor { stops == 1 }
            // A position that overflowed an Int would show up here as a negative number.
            assertTrue(positions.all { it >= 0 })
            // The last position should be near 2,500,000 × 1000 / 48000 ≈ 52083 ms, within 100 ms.
            assertEquals(2_500_000 * 1000.0 / 48000, positions.last().toDouble(), 100.0)
            // Released while it plays (each write as slow as a device's): its thread has stopped writing.
            pause = 20
            positions.clear()
            player.startPlaying(wav.path)
            waitFor { positions.isNotEmpty() }
            player.release()
            assertFalse(player.isPlaying)
            val written = positions.size
            Thread.sleep(100)
            // A further 100 ms at 20 ms per write would add about five positions if the thread
            // were still writing.
            assertEquals(written, positions.size)
        } finally {
            // Removes the listener so later tests' AudioTracks do not call into this player.
            ShadowAudioTrack.removeAudioDataListener(track)
            wav.delete()
        }
    }

    @Test
    fun skipClearsTheTakeAndDropdownTranscriptionTakesOnlyTheScriptValues() {
        speak("no")
        val main = toRecording()
        val read = main.audio()!!.prompt
        main.record(1_000)
        assertTrue(File(read.file.tmpPath).exists())
        tap(main.button(R.id.btn_skip))
        clickAlert(AlertDialog.BUTTON_POSITIVE)
        assertTrue(read.file.skipped)
        assertFalse(File(read.file.tmpPath).exists())
        // File.length gives 0 for an empty or absent file, so either passes.
        assertEquals(0L, File(read.file.filePath).length())

        val answer = main.audio()!!.prompt
        assertEquals("ANSWER1", answer.corpusCode)
        main.record(1_000, whole = true)
        val dialog = main.txDialog()
        // ANSWER1 takes its transcription only from the dropdown, so the text box and the
        // predicted text are hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.et_tx).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_predicted_tx_content).visibility)
        val spinner = dialog.findViewById<Spinner>(R.id.dropdown_tx)
        // An empty first entry comes before the script's values, so index 2 is no.
        assertEquals(listOf("", "yes", "no"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        spinner.setSelection(2)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(View.INVISIBLE, main.button(R.id.tx_error).visibility)
        tap(main.button(R.id.btn_submit))

        waitFor(30) { uploadInfo("3_ANSWER1")?.get("uploaded") == "true" }
        assertEquals("no", uploadInfo("3_ANSWER1")!!["transcription"])
        assertEquals("true", uploadInfo("2_READ1")!!["skipped"])
        // The skipped prompt's info is uploaded without its WAV.
        assertFalse(serverFile("pins/100001/uploads/2_READ1/100001_2_READ1.wav").exists())
    }

    @Test
    fun noiseMeterReportsEvery100msOnA0To100ScaleAndTheViewLabelsTheLevel() {
        val updates = mutableListOf<Pair<Float, Int>>()
        // Built for 16000 Hz, so it reports once per 1600 samples (100 ms); the listener receives
        // the dB level and its 0 to 100 value.
        val meter = NoiseMeter(16000).apply { setMeterListener { db, scaled -> updates += db to scaled } }
        // n samples of a 440 Hz sine at the given fraction of full scale, in native order, flipped
        // so the meter can read them.
        fun pcm16(n: Int, amplitude: Double) = ByteBuffer.allocate(2 * n).order(ByteOrder.nativeOrder()).apply {
            for (i in 0 until n) putShort((amplitude * 32767 * sin(2 * Math.PI * 440 * i / 16000)).toInt().toShort())
            flip()
        }
        meter.onAudioDataReceived(pcm16(1000, 1.0), 16)
        idle()
        assertTrue(updates.isEmpty())                               // 1000 of 1600 samples: no update yet
        // The 600 samples complete the first window. A full-scale sine has an RMS of 1/√2, which
        // is about -3 dB.
        meter.onAudioDataReceived(pcm16(600, 1.0), 16)
        // A sine at 0.01 of full scale is 40 dB lower, about -43 dB.
        meter.onAudioDataReceived(pcm16(1600, 0.01), 16)
        meter.onAudioDataReceived(pcm16(1600, 0.0), 16)
        // 8-bit unsigned: a square wave at full scale.
        meter.onAudioDataReceived(ByteBuffer.wrap(ByteArray(1600) { if (it % 2 == 0) 0 else 255.toByte() }), 8)
        idle()
        assertEquals(4, updates.size)
        assertEquals(-3.0f, updates[0].first, 0.1f); assertEquals(93, updates[0].second)
        assertEquals(-43.0f, updates[1].first, 0.1f); assertEquals(13, updates[1].second)
        assertEquals(0, updates[2].second)
        // 0 and 255 are the two extremes of unsigned 8-bit, so the RMS is full scale, 0 dB.
        assertEquals(0.0f, updates[3].first, 0.1f); assertEquals(99, updates[3].second)
        meter.computeFinalDbRMS()
        // Mean square over all 6400 samples, about (1600 * 0.5 + 1600 * 0.00005 + 1600 * 1) / 6400.
        assertEquals(10 * Math.log10(1.50005 * 1600 / 6400), meter.getFinalRMS(), 0.05)

        val layout = android.view.LayoutInflater.from(context).inflate(R.layout.fragment_prompt_audio, null)
        val label = layout.findViewById<TextView>(R.id.tv_rms)
        val view = NoiseMeterView(layout.findViewById<ProgressBar>(R.id.rms_bar), label)
        // -3 dB is labelled HIGH in red, -15 dB OK in green and -35.5 dB LOW in blue, each with
        // the level to two decimals.
        for ((db, status, color) in listOf(Triple(-3f, "HIGH (-3.00 dB)", Color.RED), Triple(-15f, "OK (-15.00 dB)", Color.GREEN),
                Triple(-35.5f, "LOW (-35.50 dB)", Color.BLUE))) {
            view.postData(db, 50)
            assertEquals(status, label.text.toString())
            assertEquals(color, label.currentTextColor)
        }
        // The bar shows the scaled value passed to postData, not the dB.
        assertEquals(50, layout.findViewById<ProgressBar>(R.id.rms_bar).progress)
    }

    @Test
    fun waveHeaderOfFloatStereo() {
        val file = File.createTempFile("header", ".wav")
        FileOutputStream(file).use {
            // 44100 Hz, 32-bit, 2 channels and 8000 data bytes, as the checks below show.
            WaveHeaderWriter.writeHeader(44100, 32, 2, 8000, it)
            it.write(ByteArray(8000))
        }
        val header = header(file)
        assertEquals(8036, header.getInt(4))                        // RIFF size: all after its 8 bytes
        assertEquals(3.toShort(), header.getShort(20))              // IEEE float
        // 44100 frames × 2 channels × 4 bytes = 352800.
        assertEquals(352800, header.getInt(28))                     // bytes per second
        assertEquals(8.toShort(), header.getShort(32))              // block align
        val format = AudioSystem.getAudioFileFormat(file)
        assertEquals(AudioFormat.Encoding.PCM_FLOAT, format.format.encoding)
        assertEquals(2, format.format.channels)
        // 8000 data bytes at 8 bytes per frame is 1000 frames.
        assertEquals(1000, format.frameLength)
        file.delete()
    }
}
