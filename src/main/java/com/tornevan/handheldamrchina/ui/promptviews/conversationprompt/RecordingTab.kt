package com.tornevan.handheldamrchina.ui.promptviews.conversationprompt

import android.content.Context
import com.tornevan.handheldamrchina.models.Settings
import com.tornevan.handheldamrchina.models.User
import java.io.File

private const val REQUEST_AUDIO_RECORDING = 1

private const val SPEAKER_1 = 1
private const val SPEAKER_2 = 2

// Loads the settings from the user's resource path, with the bundled defaults as fallback.
fun loadSettings(context: Context?) {
    if (context != null) {
        val resourcePath = User.resourcePath!!
        val settingsFile = File(resourcePath, "settings.json")
        val settingsSchemaFile = File(resourcePath, "settings_schema.json")
        val defaultJSON = context.assets.open("settings_default.json")
        Settings.load(settingsFile, settingsSchemaFile, defaultJSON)
    }
}
