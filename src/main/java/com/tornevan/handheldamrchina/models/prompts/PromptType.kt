package com.tornevan.handheldamrchina.models.prompts

/**
 * This class represents a Prompt type
 */

enum class PromptType(val value: String) {
    /**
     * The string values identify prompt kinds, and audio prompts use "recording".
     */
    INSTRUCTION("instruction"),
    AUDIO("recording"),
    IMAGE("image"),
    VIDEO("video"),
    CONVERSATION("conversation"),
    TEXT_INPUT("input")
}
