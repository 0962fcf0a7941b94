package com.tornevan.handheldamrchina.models.prompts

/**
 * Represents a Prompt that is part of a Corpus. All Prompts have the same attributes. Specific prompts
 * will be derived from this class with specified content and files holder.
 */
abstract class Prompt (
    val promptNum: Int,
    val corpusCode: String,
    val projectId: Int,
    val pin: String,
    val attr: Map<String, Any>
) {
    abstract val type: PromptType
    abstract val content: Any?
    var state: PromptState = PromptState.NEW
    /**
     * Only a Boolean true counts; a string "true" or a missing key leaves it false.
     */
    val skippable = attr["skippable"] == true
    val requiresTx = attr["withTranscription"] == true
    /**
     * Anything other than the dropdown value, including a missing key, falls back to text.
     */
    val txType = when (attr["txType"]?.toString() ?: TxType.TEXT.value) {
        TxType.DROPDOWN.value -> TxType.DROPDOWN
        else -> TxType.TEXT
    }
    /**
     * The attribute key is the enum's own value; anything but Boolean true selects auto-complete.
     */
    val txPredictionType = when (attr[TxPredictionType.FULL_PREDICTION.value] == true) {
        true-> TxPredictionType.FULL_PREDICTION
        else -> TxPredictionType.AUTO_COMPLETE
    }
}
