/*
 * Base for any file that belongs to a prompt. Subclasses supply filePath, and the transcription
 * and temp paths are derived from it on each read, so they follow changes in the subclass's path.
 */
package com.tornevan.handheldamrchina.models.prompts

import java.io.File

/**
 * Base class for a file object that belongs to a prompt
 */

abstract class FileHolder (
    protected val destination: String,
    protected val pin: String,
    protected val promptNum: Int,
    protected val corpusCode: String
) {
    var uploadedChunks: Set<Int> = HashSet()
    var checksum: String? = null
    var resetChunk = false
    var skipped = false
    var transcription: String? = null
    abstract val filePath: String

    val txPath: String get() {
        val fileAtPath = File(filePath)

        // The extension is replaced with .tx in the same directory, so /d/P1_4_C.wav gives
        // /d/P1_4_C.tx as an absolute path.
        return File(fileAtPath.parent, "${fileAtPath.nameWithoutExtension}.tx").absolutePath
    }

    val tmpPath: String get() {
        return "$filePath.tmp"
    }
}
