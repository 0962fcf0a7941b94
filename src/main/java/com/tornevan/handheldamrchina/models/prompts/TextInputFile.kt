/*
 * Models the stored answer to a text-input prompt. Its path uses pin, prompt number and corpus
 * code, with the extension resolved from mimeType on every read.
 */
package com.tornevan.handheldamrchina.models.prompts

import android.webkit.MimeTypeMap

class TextInputFile (
    destination: String,
    pin: String,
    promptNum: Int,
    corpusCode: String
) : FileHolder(destination, pin, promptNum, corpusCode) {
    var mimeType = DefaultFormats.TEXT_INPUT.mimeType

    override val filePath: String
        get() {
            // The default JSON type maps to json. Other types go through MimeTypeMap, and json is
            // used if no extension is found.
            val extension = when (mimeType) {
                DefaultFormats.TEXT_INPUT.mimeType -> {
                    DefaultFormats.TEXT_INPUT.extension
                }
                else -> {
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: DefaultFormats.TEXT_INPUT.extension
                }
            }
            return "$destination/${pin}_${promptNum}_${corpusCode}.$extension"
        }

}
