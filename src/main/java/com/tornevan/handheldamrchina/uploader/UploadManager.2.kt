package com.tornevan.handheldamrchina.uploader

import android.content.Context
import com.tornevan.handheldamrchina.models.prompts.Prompt
import com.tornevan.handheldamrchina.utilities.DeviceUtilities
import org.json.JSONObject

/**
 * Files larger than this many bytes are sent in chunks rather than as a single request.
 */
const val CHUNK_SIZE = 2097152 // In
// bytes
// (2097152 bytes = 2 MB)

val getPromptKey: (p: Prompt) -> String = {
    "${it.pin}_${it.promptNum}_${it.corpusCode}"
}

val getUploadUrl: (pin: String) -> String = {
    "https://uploads.example/amr/v6/pins/$it/files";
}

val getUploadChunkUrl: (pin: String) -> String = {
    "https://uploads.example/amr/v6/pins/$it/files/chunk";
}

/**
 * Returns null when there is no context, and callers then leave out the deviceinfo part.
 */
fun getDeviceInfo(context: Context?): String? {
    if (context != null) {
        return JSONObject(DeviceUtilities.getDeviceInfo(context)).toString()
    }
    return null
}
