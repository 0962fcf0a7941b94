// Stand-in for the Microsoft speech SDK (com.microsoft.cognitiveservices.speech), whose cloud service
// no machine here reaches. Only what AudioToTextHelper calls. SpeechRecognizer hands the WAV file to
// Debian's offline recognizer, pocketsphinx_continuous (packages pocketsphinx, pocketsphinx-en-us),
// which has a model for US English only.
package com.microsoft.cognitiveservices.speech

import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/** Subscription and language. The offline recognizer needs no key or region, but both must be given. */
class SpeechConfig private constructor() {
    var speechRecognitionLanguage: String? = null

    companion object {
        fun fromSubscription(subscriptionKey: String?, region: String?): SpeechConfig {
            requireNotNull(subscriptionKey) { "subscriptionKey is null" }
            requireNotNull(region) { "region is null" }
            return SpeechConfig()
        }
    }
}

enum class ResultReason { RecognizedSpeech, NoMatch, Canceled }

class SpeechRecognitionResult internal constructor(
        private val text: String,
        private val reason: ResultReason,
        internal val errorDetails: String = ""
) {
    fun getText() = text
    fun getReason() = reason
}

class CancellationDetails private constructor(private val errorDetails: String) {
    fun getErrorDetails() = errorDetails

    companion object {
        fun fromResult(result: SpeechRecognitionResult) = CancellationDetails(result.errorDetails)
    }
}

class SpeechRecognizer(private val speechConfig: SpeechConfig, private val audioConfig: AudioConfig) : AutoCloseable {
    /**
     * Recognizes the first utterance of the file on a background thread: RecognizedSpeech with its
     * words, NoMatch when nothing is heard, Canceled when there is no model for the language or the
     * recognizer cannot run or fails.
     */
    fun recognizeOnceAsync(): Future<SpeechRecognitionResult> = CompletableFuture.supplyAsync { recognizeOnce() }

    private fun recognizeOnce(): SpeechRecognitionResult {
        val language = speechConfig.speechRecognitionLanguage
        // The SDK defaults the language to en-US, but here an unset language, like any language
        // but English, ends as Canceled.
        if (language == null || language.replace('_', '-').lowercase() !in setOf("en-us", "en")) {
            return SpeechRecognitionResult("", ResultReason.Canceled, "No recognition model for language '$language'; only en-US is installed.")
        }
        val log = File.createTempFile("pocketsphinx", ".log")
        try {
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", audioConfig.wavFile)
                    .redirectError(log)
                    .start()
            // One line per utterance it heard; silence gives empty lines.
            val utterances = process.inputStream.bufferedReader().readLines()
            val exitCode = process.waitFor()
            if (exitCode != 0) {
                val errors = log.readLines().filter { it.startsWith("ERROR") || it.startsWith("FATAL") }
                return SpeechRecognitionResult("", ResultReason.Canceled,
                        errors.joinToString(System.lineSeparator()).ifEmpty { "pocketsphinx_continuous exited with $exitCode" })
            }
            val text = utterances.firstOrNull { it.isNotBlank() }?.trim()
                    ?: return SpeechRecognitionResult("", ResultReason.NoMatch)
            return SpeechRecognitionResult(text, ResultReason.RecognizedSpeech)
        } catch (e: IOException) {
            return SpeechRecognitionResult("", ResultReason.Canceled, "Cannot run pocketsphinx_continuous: ${e.message}")
        } finally {
            log.delete()
        }
    }

    /** Each recognition runs its own process to its end, so nothing stays open to free here. */
    override fun close() {}
}
