package com.tornevan.handheldamrchina.models.prompts

/**
 * How a transcription is given: typed as text, or chosen from the prompt's "txValues". The value
 * is the one a script's "txType" attribute holds.
 */
enum class TxType(val value: String) {
    /**
     * Changing a value string breaks scripts holding the old one.
     */
    TEXT("text"),
    DROPDOWN("dropdown")
}
