package com.tornevan.handheldamrchina.ui.promptviews

/**
 * Why a prompt view gives up and asks its host to abort.
 */
enum class AbortReason {
    /**
     * Raised when the recording permission is refused.
     */
    DENIED_RECORDING_PERMISSION
}
