/*
 * Transcribes a WAV file to text in one blocking pass with the Microsoft speech SDK, using the key
 * and region from the "asr_setup" setting and the current user's language. recognize returns the
 * recognized text, an empty string when recognition ends for any other reason, or "error" when an
 * exception is thrown. In every case the SDK objects are closed in finally.
 */
package com.tornevan.handheldamrchina.utilities.audio

import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.models.Settings
import com.tornevan.handheldamrchina.models.User
import com.microsoft.cognitiveservices.speech.CancellationDetails
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig

object AudioToTextHelper {
    fun recognize(filepath: String): String {
        val settingsInstance = Settings.getSetting("asr_setup")
        var audioConfig: AudioConfig? = null
        var recognizer: SpeechRecognizer? = null
        try {
            val speechConfig = SpeechConfig.fromSubscription(
                    settingsInstance?.getString("asr_key"),
                    settingsInstance?.getString("asr_region")
            )
            speechConfig.speechRecognitionLanguage = User.language
            audioConfig = AudioConfig.fromWavFileInput(filepath)
            recognizer = SpeechRecognizer(speechConfig, audioConfig)
            val task = recognizer.recognizeOnceAsync()

            // get() blocks until recognizeOnceAsync has finished, and that call stops after the
            // first utterance, so only the first phrase of a longer file is returned.
            val result = task.get()
            var predictedTx = task.get().getText()
            // Anything other than recognized speech is logged and yields an empty text
            if (result.getReason() != ResultReason.RecognizedSpeech) {
                val sb = java.lang.StringBuilder()
                var cancellation: CancellationDetails? = null
                // Only Canceled results carry error details; other reasons, such as NoMatch, log
                // the reason alone.
                if (result.getReason() == ResultReason.Canceled) {
                    cancellation = CancellationDetails.fromResult(result)
                    sb.append(cancellation.getErrorDetails())
                }
                Logger.e(
                        "Recognition failed with " + result.getReason() + ". Did you enter your subscription?" + System.lineSeparator() + sb.toString()
                )
                predictedTx = ""
            }
            // The finally block still runs before the caller receives this text.
            return predictedTx
        } catch (e: Exception) {
            Logger.e(e)
        } finally {
            // The recognizer and its audio input hold the file open until they are closed.
            recognizer?.close()
            audioConfig?.close()
        }
        // Reached only after an exception is caught, so callers can tell a failure from silence,
        // which gives an empty string.
        return "error"
    }

    /**
     * Listener that receives a transcription, which may be null.
     */
    interface AsrCallback {
        fun onAudioRecognized(predictedTx: String?)
    }
}
