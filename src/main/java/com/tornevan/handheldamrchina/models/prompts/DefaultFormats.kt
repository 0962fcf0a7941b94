package com.tornevan.handheldamrchina.models.prompts

/**
 * This class represents known Prompt types and corresponding MimeTypes.
 */

enum class DefaultFormats (val mimeType: String, val extension: String) {
    /**
     * The extension here is used whenever a file keeps its default MIME type.
     */
    AUDIO("audio/x-wav", "wav"),
    IMAGE("image/jpeg", "jpg"),
    VIDEO("video/mp4", "mp4"),
    TEXT_INPUT("application/json", "json")
}
