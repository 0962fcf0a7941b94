/*
 * Loads JSON settings into a shared map keyed by top-level section name, and looks sections up by
 * that name. load chooses the source. If the settings file or its schema file is missing, it uses
 * the bundled default stream. Otherwise it reads the settings file, which must pass JSON Schema
 * validation through validateJson, or load throws. parse then wraps each top-level object as a
 * Setting, and getSetting reads it back. Entries are added or replaced but never cleared, so a
 * second load merges into what the first one stored.
 */
package com.tornevan.handheldamrchina.models

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import com.fasterxml.jackson.databind.JsonNode
import com.github.fge.jackson.JsonLoader
import com.github.fge.jsonschema.core.report.ProcessingReport
import com.github.fge.jsonschema.main.JsonSchemaFactory

/**
 * Returns true only when both strings parse and the data satisfies the schema. A malformed schema
 * or data string is logged and gives false, the same result as a failed validation.
 */
fun validateJson(jsonData: String, jsonSchema: String) : Boolean {
    return try {
        val schemaNode: JsonNode = JsonLoader.fromString(jsonSchema)
        val dataNode: JsonNode = JsonLoader.fromString(jsonData)
        val factory: JsonSchemaFactory = JsonSchemaFactory.byDefault()
        val schema = factory.getJsonSchema(schemaNode)
        val report: ProcessingReport = schema.validate(dataNode)
        report.isSuccess
    } catch (e: Exception){
        Log.e("Settings Validation", "Error validating settings", e)
        false
    }
}

object Settings {

    /**
     * These nested constants name the properties inside each section, read as for example
     * getSetting(mic_setup)?.getInt(MicSetup.sample_rate).
     */
    object AsrSetup {
        const val asr_key = "asr_key"
        const val asr_region = "asr_region"
    }

    object MicSetup {
        const val channels = "channels"
        const val sample_rate = "sample_rate"
        const val sample_width = "sample_width"
        const val bit_rate = "bit_rate"
        const val format = "format"
    }

    object MicRecording {
        const val record_delay = "record_delay"
        const val min_duration = "min_duration"
        const val max_duration = "max_duration"
    }

    object MicRecordingPostProcessing {
        const val leading_silence = "leading_silence"
        const val trailing_silence = "trailing_silence"
    }

    const val asr_setup = "asr_setup"

    const val mic_setup = "mic_setup"

    const val mic_recording = "mic_recording"

    const val mic_recording_post_processing = "mic_recording_post_processing"

    /**
     * parse fills this map with the top-level JSON keys, for example asr_setup, and getSetting
     * reads from it.
     */
    val settings = hashMapOf<String, Setting>()

    private fun parse(fileContents: String){
        try {
            val jsonObject = JSONObject(fileContents)

            // Top-level values that are neither objects nor strings, such as numbers or arrays,
            // are passed over without an entry.
            for(key in jsonObject.keys()){
                // A String value is read as the JSON text of an object; one that is not throws
                // JSONException, which the handler below logs.
                when (jsonObject[key]) {
                    is String -> {
                        val setting = Setting(key, JSONObject(jsonObject[key] as String))
                        settings[key] = setting
                    }
                    is JSONObject -> {
                        val setting = Setting(key, jsonObject[key] as JSONObject)
                        settings[key] = setting
                    }
                    else -> {

                    }
                }
            }
        } catch (e: JSONException) {
            // A JSONException ends the loop, so sections stored before the bad key stay in the map
            // and later ones are not added.
            Log.e("Settings", "Error parsing json settings", e)
        }
    }

    fun load(settings:File, schema:File, defaultSettings:InputStream){
        val content:String
        val schemaContent:String
        // Both fallback branches parse the bundled defaults without validating them against any
        // schema.
        if (!settings.exists()){
            content = readContent(defaultSettings)
            parse(content)
            Log.i("Settings", "Settings not found. Using default bundled settings.")
        }else if (!schema.exists()){
            content = readContent(defaultSettings)
            parse(content)
            Log.w("Settings", "Settings file settings.json found but no schema to validate with.Using default bundled settings.")
        }else{
            content = readContent(FileInputStream(settings))
            schemaContent = readContent(FileInputStream(schema))
            // A failed validation throws before parse runs, so the map keeps whatever an earlier
            // load stored.
            if(!validateJson(content,schemaContent)){
                throw InvalidSettingsException("Invalid settings.")
            }
            parse(content)
        }
    }

    // Reads the whole stream as UTF-8 text and closes it
    private fun readContent(stream: InputStream): String {
        return stream.bufferedReader().use { it.readText() }
    }

    /**
     * Returns null for a name that no load has stored.
     */
    fun getSetting(settingName: String): Setting? {
        return if(settings.containsKey(settingName)){
            settings[settingName]!!
        }else{
            null
        }
    }

}
