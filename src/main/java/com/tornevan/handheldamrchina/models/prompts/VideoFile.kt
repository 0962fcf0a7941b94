package com.tornevan.handheldamrchina.models.prompts

import android.webkit.MimeTypeMap

/**
 * This class represents a video file object
 */

class VideoFile(
    destination: String,
    pin: String,
    promptNum: Int,
    corpusCode: String
) : FileHolder(destination, pin, promptNum, corpusCode) {
    /**
     * filePath is built on each read, so changing mimeType changes the path, e.g. "video/3gpp"
     * gives ".3gp".
     */
    var mimeType = DefaultFormats.VIDEO.mimeType

    override val filePath: String
        get() {
            // The default MP4 gives "mp4"; other types use the platform lookup and fall back to
            // "mp4" when it knows no extension.
            val extension = when (mimeType) {
                DefaultFormats.VIDEO.mimeType -> {
                    DefaultFormats.VIDEO.extension
                }
                else -> {
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: DefaultFormats.VIDEO.extension
                }
            }
            // E.g. pin 100001, prompt 4, corpus code READ1 in /d with the default type gives
            // /d/100001_4_READ1.mp4.
            return "$destination/${pin}_${promptNum}_${corpusCode}.$extension"
        }

}
