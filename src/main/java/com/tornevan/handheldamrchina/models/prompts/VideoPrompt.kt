package com.tornevan.handheldamrchina.models.prompts

/**
 * A video prompt holds one video file, built from the same pin, prompt number and corpus code as
 * the prompt.
 */
class VideoPrompt (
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
    override val type = PromptType.VIDEO
    /**
     * The content is the prompt text as the script gives it; nothing is parsed here.
     */
    override val content = promptText

    //file
    val file: VideoFile =
        VideoFile(
            destination,
            pin,
            promptNum,
            corpusCode
        )
}
