@file:JvmName("SettingsKt")

package com.tornevan.handheldamrchina.models

import android.util.Log
import com.fasterxml.jackson.databind.JsonNode
import com.github.fge.jackson.JsonLoader
import com.github.fge.jsonschema.core.report.ProcessingReport
import com.github.fge.jsonschema.main.JsonSchemaFactory

/**
 * Returns false instead of throwing when either string is not valid JSON or the schema cannot be
 * built; the error is logged.
 */
fun validateJson(jsonData: String, jsonSchema: String) : Boolean {
    return try {
        val schemaNode: JsonNode = JsonLoader.fromString(jsonSchema)
        val dataNode: JsonNode = JsonLoader.fromString(jsonData)
        val factory: JsonSchemaFactory = JsonSchemaFactory.byDefault()
        val schema = factory.getJsonSchema(schemaNode)
        val report: ProcessingReport = schema.validate(dataNode)
        // True only when the report holds no errors.
        report.isSuccess
    } catch (e: Exception){
        Log.e("Settings Validation", "Error validating settings", e)
        false
    }
}
