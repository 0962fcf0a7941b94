/*
 * Models an audio recording that belongs to a prompt and works out where it is stored on disk. The
 * path is built from the FileHolder fields and the current mimeType each time it is read, so
 * changing mimeType moves every derived path, including recordingTempPath and the inherited tx and
 * tmp paths.
 */
package com.tornevan.handheldamrchina.models.prompts

import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import java.io.File

/**
 * This class represents audio file object and is derived from FileHolder
 */

open class AudioFile (
    destination: String,
    pin: String,
    promptNum: Int,
    corpusCode: String
) : FileHolder(destination, pin, promptNum, corpusCode) {
    var rms: Double? = null
    var duration: Long? = null
    var predictedTx: String? = null
    var adapter: ArrayAdapter<String>? = null
    var mimeType = DefaultFormats.AUDIO.mimeType

    override val filePath: String
    get() {
        // The default WAV type maps straight to wav. Any other type is looked up in MimeTypeMap,
        // and wav is used if the lookup finds nothing.
        val extension = when (mimeType) {
            DefaultFormats.AUDIO.mimeType -> {
                DefaultFormats.AUDIO.extension
            }
            else -> {
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: DefaultFormats.AUDIO.extension
            }
        }
        // For example, destination /d, pin P1, prompt 4 and corpus C give /d/P1_4_C.wav.
        return "$destination/${pin}_${promptNum}_$corpusCode.$extension"
    }

    val recordingTempPath: String
        get() {
            val audioFile = File(filePath)

            // The temp file sits beside the final file, so /d/P1_4_C.wav gives
            // /d/record_temp.raw_P1_4_C.wav.
            return audioFile.parent + "/record_temp.raw_" + audioFile.name
        }
}
