package com.tornevan.handheldamrchina.models.prompts

/**
 * This class represents an Instruction prompt object. Instruction prompt is a text file that provides
 * instruction to contributor
 */

class InstructionPrompt(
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
     * Instruction content is the prompt text; the single file uses the ".instruction" extension.
     */
    override val type = PromptType.INSTRUCTION
    override val content = promptText

    val file: InstructionFile =
        InstructionFile(
            destination,
            pin,
            promptNum,
            corpusCode
        )
}
