package com.tornevan.handheldamrchina.models.prompts

/**
 * How the speech prediction is offered in the transcription dialog: the whole predicted text, or
 * its words as auto-complete suggestions. FULL_PREDICTION's value is also the attribute key that
 * turns it on.
 */
enum class TxPredictionType(val value: String) {
    /**
     * Changing this value also changes the attribute key scripts must set.
     */
    FULL_PREDICTION("fullPrediction"),
    AUTO_COMPLETE("autoComplete")
}
