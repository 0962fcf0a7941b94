package com.tornevan.handheldamrchina.models.prompts

/**
 * General Audio prompt type. This type of prompt only contains one Audio file
 */

class AudioPrompt(
    promptNum: Int,
    corpusCode: String,
    projectId: Int,
    pin: String,
    promptText: String,
    attr: Map<String, Any>,
    destination: String
) : Prompt(
    promptNum,
    corpusCode,
    projectId,
    pin,
    attr
) {
    /**
     * The type and content come only from the constructor, and each audio prompt owns exactly one
     * file.
     */
    override val type = PromptType.AUDIO
    override val content = promptText

    // file object
    val file: AudioFile =
        AudioFile(
            destination,
            pin,
            promptNum,
            corpusCode
        )
}
