/*
 * Models the image captured for a prompt. Its path uses pin, prompt number and corpus code, and
 * the extension is resolved from mimeType on each read, so changing mimeType changes the path.
 */
package com.tornevan.handheldamrchina.models.prompts

import android.webkit.MimeTypeMap

/**
 * This class represent an image file object
 */

class ImageFile(
    destination: String,
    pin: String,
    promptNum: Int,
    corpusCode: String
) : FileHolder(destination, pin, promptNum, corpusCode) {
    var mimeType = DefaultFormats.IMAGE.mimeType

    override val filePath: String
        get() {
            // JPEG maps directly to jpg. Other types are looked up in MimeTypeMap, and jpg is used
            // if the lookup fails.
            val extension = when (mimeType) {
                DefaultFormats.IMAGE.mimeType -> {
                    DefaultFormats.IMAGE.extension
                }
                else -> {
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: DefaultFormats.IMAGE.extension
                }
            }
            return "$destination/${pin}_${promptNum}_${corpusCode}.$extension"
        }

}
