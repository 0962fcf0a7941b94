// Stand-in for the Microsoft speech SDK's audio input (com.microsoft.cognitiveservices.speech.audio),
// whose service no machine here reaches. Only what AudioToTextHelper calls: a WAV file as input,
// handed by SpeechRecognizer to Debian's offline recognizer.
package com.microsoft.cognitiveservices.speech.audio

class AudioConfig private constructor(internal val wavFile: String) : AutoCloseable {
    companion object {
        fun fromWavFileInput(fileName: String) = AudioConfig(fileName)
    }

    /** Only the file's name is kept, and the recognizer opens the file itself: nothing to free. */
    override fun close() {}
}
