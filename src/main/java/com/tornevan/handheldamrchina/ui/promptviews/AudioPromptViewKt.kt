@file:JvmName("AudioPromptViewKt")

package com.tornevan.handheldamrchina.ui.promptviews

import android.content.Context
import com.tornevan.handheldamrchina.models.Settings
import com.tornevan.handheldamrchina.models.User
import java.io.File

/**
 * Shares the value 1 with REQUEST_IMAGE_CAPTURE, so results must be told apart by the receiver.
 */
const val REQUEST_AUDIO_RECORDING = 1

/**
 * A null context skips loading entirely; a null User.resourcePath throws.
 */
internal fun loadSettings(context: Context?) {
    context?.let {
        val resourcePath = User.resourcePath!!
        val settingsFile = File(resourcePath, "settings.json")
        val settingsSchemaFile = File(resourcePath, "settings_schema.json")
        val defaultSettingsStream = it.assets.open("settings_default.json")
        Settings.load(settingsFile, settingsSchemaFile, defaultSettingsStream)
    }
}
