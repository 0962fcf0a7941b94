/*
 * Keeps an AudioPromptView's buttons, spinner, timer and noise meter in step with an AudioRecorder
 * as it starts, stops, reports it has stopped, or fails. It also writes the recording's duration
 * and RMS into the prompt's file. onStop blanks the submit label, shows a spinner and disables the
 * buttons, and onStopped undoes this. For prompts that need a text transcription, onStopped runs
 * speech recognition off the UI thread and returns the result on it.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.support.v4.content.res.ResourcesCompat
import android.view.View
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.audio.AudioRecorder
import com.tornevan.handheldamrchina.models.prompts.TxType
import com.tornevan.handheldamrchina.utilities.audio.AudioToTextHelper
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PromptRecordingCallback(
    private val promptView: AudioPromptView) : AudioRecorder.RecordingCallback {

    override fun onStart() {
        with(promptView) {
            btnRecord.background = ResourcesCompat.getDrawable(resources, R.drawable.button_stop_recording, null)
            btnPlay.visibility = View.INVISIBLE
            btnSubmit.visibility = View.INVISIBLE
            // Skip is disabled only for skippable prompts; for other prompts its state is left as
            // it was.
            if (prompt.skippable)
                btnSkip.isEnabled = false
        }
    }

    override fun onStop() {
        promptView.disableButtons()
        promptView.btnSubmit.text = null
        promptView.submitSpinner.visibility = View.VISIBLE
        promptView.submitSpinner.bringToFront()
        promptView.redrawButtons(true)
    }

    override fun onStopped(duration: Long?, rms: Double?) {
        promptView.prompt.file.duration = duration
        promptView.prompt.file.rms = rms
        // A null duration shows as 0 on the timer, while the file keeps the null.
        promptView.timerView.postData(duration ?: 0)
        promptView.noiseMeterView.reset()
        promptView.btnSubmit.text = promptView.context?.resources?.getString(R.string.submit)
        promptView.submitSpinner.visibility = View.INVISIBLE
        promptView.btnSubmit.bringToFront()
        promptView.redrawButtons(true)
        promptView.enableButtons()

        // Call speech-to-text when audio is stopped on recording if txtype is text
        if (promptView.prompt.requiresTx && promptView.prompt.txType == TxType.TEXT) {
            // Recognition reads the temporary recording in the background so the UI thread isn't
            // blocked.
            doAsync {
                val predictedTx = AudioToTextHelper.recognize(promptView.prompt.file.tmpPath)
                // Back on the UI thread, the prediction is stored on the file even when
                // asrCallback is null.
                uiThread {
                    promptView.prompt.file.predictedTx = predictedTx
                    promptView.asrCallback?.onAudioRecognized(predictedTx)
                }
            }
        }
    }

    override fun onFailure() {
        promptView.timerView.reset()
        promptView.noiseMeterView.reset()
        promptView.redrawButtons(false)
        promptView.enableButtons()
        // The error alert is shown only when the view has a context.
        promptView.context?.alert(R.string.generic_error, R.string.recording_error_title) {
            positiveButton(android.R.string.ok) { }
        }?.show()
    }
}
