/*
 * Models one recorded turn of a conversation. Its file name adds the sequence and speaker numbers
 * to the AudioFile pattern. The staged path is captured once, when the object is built, so it
 * keeps its original name even after sequenceNum or mimeType change.
 */
package com.tornevan.handheldamrchina.models.prompts

import android.webkit.MimeTypeMap

/**
 * This class represents conversation file object. It's derived from AudioFile
 */

class ConversationFile(
    destination: String,
    pin: String,
    promptNum: Int,
    corpusCode: String,
    var sequenceNum: Int,
    var speakerNum: Int
) : AudioFile(
    destination,
    pin,
    promptNum,
    corpusCode
) {
    var uploaded = false
    /**
     * Sequence 1 and speaker 2 give /d/P1_4_C_1_2.wav.staged. This value is computed only at
     * construction.
     */
    var stagedFilePath = "$filePath.staged"
        set(value) {
            field = value
        }

    override val filePath: String
        get() {
            val extension = when (mimeType) {
                DefaultFormats.AUDIO.mimeType -> {
                    DefaultFormats.AUDIO.extension
                }
                else -> {
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: DefaultFormats.AUDIO.extension
                }
            }
            // Unlike stagedFilePath, this path is recomputed on every read, so it follows later
            // changes to sequenceNum.
            return "$destination/${pin}_${promptNum}_${corpusCode}_${sequenceNum}_$speakerNum.$extension"
        }
}
