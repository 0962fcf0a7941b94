/*
 * An image prompt keeps its text as content and owns one ImageFile built from the same
 * destination, pin, prompt number and corpus code.
 */
package com.tornevan.handheldamrchina.models.prompts

class ImagePrompt (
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
    override val type = PromptType.IMAGE
    override val content = promptText

    //file
    val file: ImageFile =
        ImageFile(
            destination,
            pin,
            promptNum,
            corpusCode
        )
}
