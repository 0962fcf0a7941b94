/*
 * Holds the ordered recordings of one conversation prompt. addFile numbers each new turn and moves
 * its recording to a staged path, and removeFile deletes a staged recording and drops its entry.
 * submitFiles then renumbers the turns 1..n and moves each staged file to its final path, so it
 * must run after all additions and removals.
 */
package com.tornevan.handheldamrchina.models.prompts

import com.tornevan.handheldamrchina.utilities.deleteFile
import java.io.File

/**
 * This class represents the Conversation Prompt type. It contains multiple recording and represent
 * a conversation.
 */

class ConversationPrompt(
    promptNum: Int,
    corpusCode: String,
    projectId: Int,
    pin: String,
    promptText: String,
    attr: Map<String, Any>,
    val destination: String
) : Prompt(
    promptNum,
    corpusCode,
    projectId,
    pin,
    attr
) {
    // full path to file
    val tempPath: String =
        "$destination/${pin}_${promptNum}_$corpusCode.tmp"

    // prompt type
    override val type = PromptType.CONVERSATION

    // prompt content
    override val content = promptText

    /**
     * List order is the conversation order, and submitFiles renumbers the entries from it.
     */
    val files: ArrayList<ConversationFile> = arrayListOf()

    var resetUpload = false

    fun addFile(recordingPath: String, speakerNum: Int, duration: Long?, rms: Double?) {
        // An empty list starts at 1, and otherwise the last number plus one is used. Sequences 1
        // and 2 give 3, even if gaps exist earlier in the list.
        val newSequenceNum = if (files.isEmpty()) 1 else files.last().sequenceNum + 1
        val newFile = ConversationFile(
            destination,
            pin,
            promptNum,
            corpusCode,
            newSequenceNum,
            speakerNum
        )
        newFile.duration = duration
        newFile.rms = rms
        files.add(newFile)
        // The recording is moved to the staged name fixed when newFile was created.
        File(recordingPath).renameTo(File(newFile.stagedFilePath))
    }

    /**
     * An invalid index throws from the list. Removing an entry leaves a gap in the sequence
     * numbers, which submitFiles closes.
     */
    fun removeFile(index: Int) {
        deleteFile(files[index].stagedFilePath)
        files.removeAt(index)
    }

    fun submitFiles() {
        // make sure files are named correctly
        files.size
        files.forEachIndexed { index, file ->
            val correctedSequence = index + 1
            val originalPath = file.filePath
            val originalStagedPath = file.stagedFilePath
            val stagedFile = File(originalStagedPath)

            // If sequences 1 and 3 remain after a removal, the second entry becomes 2, and its
            // final path changes to the _2_ name.
            if (file.sequenceNum != correctedSequence) {
                file.sequenceNum = correctedSequence
                if (originalPath != file.filePath) {
                    if (originalStagedPath != file.stagedFilePath) {
                        File(originalStagedPath).exists()
                    }
                }
            }

            // move the staged recording to its final path
            val submittedFile = File(file.filePath)
            // The staged file keeps its construction-time name but lands at the final path for the
            // corrected sequence.
            stagedFile.renameTo(submittedFile)
        }
    }
}
