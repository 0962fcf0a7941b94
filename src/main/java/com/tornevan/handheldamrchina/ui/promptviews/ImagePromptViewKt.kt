@file:JvmName("ImagePromptViewKt")

package com.tornevan.handheldamrchina.ui.promptviews

/**
 * Same value as REQUEST_AUDIO_RECORDING.
 */
const val REQUEST_IMAGE_CAPTURE = 1

const val REQUEST_IMAGE_GALLERY_ACCESS = 2
