package com.tornevan.handheldamrchina.models.prompts

import com.tornevan.handheldamrchina.models.TextInputParser
import com.tornevan.handheldamrchina.utilities.parseJSONArray
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * A text input prompt shows a form with one field per entry of the script's "Inputs" column, a
 * JSON array such as [{"desc": "Age", "type": "int", "min": 18}], and keeps what the user typed
 * and the error of each field.
 */
class TextInputPrompt(
    promptNum: Int,
    corpusCode: String,
    projectId: Int,
    pin: String,
    inputs: String,
    attr: Map<String, Any>,
    destination: String
) : Prompt(
    promptNum,
    corpusCode,
    projectId,
    pin,
    attr
) {
    override val type = PromptType.TEXT_INPUT

    // The fields, each a map of desc, type, values and the checks TextInputParser reads
    @Suppress("UNCHECKED_CAST")
    override val content: List<Map<String, Any>> = parseJSONArray(inputs).map { it as Map<String, Any> }

    val file: TextInputFile =
        TextInputFile(
            destination,
            pin,
            promptNum,
            corpusCode
        )

    /**
     * One slot per field, at the same index as content; both start empty, so a field never typed
     * writes an empty value and shows no error.
     */
    private val userInputs = Array(content.size) { "" }
    private val fieldErrors = Array(content.size) { "" }

    /**
     * The fields whose last check failed, e.g. [{"index": 0, "error": "..."}]; empty when all passed.
     */
    val errors: List<Map<String, Any>>
        get() = fieldErrors.withIndex().filter { it.value.isNotEmpty() }.map { mapOf("index" to it.index, "error" to it.value) }

    /**
     * i must be below content.size, or the array access throws.
     */
    fun getUserInput(i: Int): String = userInputs[i]

    fun getError(i: Int): String = fieldErrors[i]

    fun setError(i: Int, error: String) {
        fieldErrors[i] = error
    }

    /**
     * Keeps the value, and on submit checks it by the field's type; a failed check throws the
     * parser's exception, for the caller to turn into the field's error.
     */
    fun setUserInput(i: Int, value: String, submit: Boolean) {
        // The value is kept before the check, so a failed check still leaves what the user typed.
        userInputs[i] = value
        if (submit) {
            // The old error is cleared first; a throw below leaves it empty until the caller sets
            // the new one.
            fieldErrors[i] = ""
            val field = content[i]
            // Types are matched by exact string, so "Int" or a missing type falls to the string
            // parser.
            when (field["type"]) {
                "int", "integer" -> TextInputParser.parseIntInput(field, value)
                "float" -> TextInputParser.parseFloatInput(field, value)
                "bool", "boolean" -> TextInputParser.parseBoolInput(field, value)
                "dropdown" -> TextInputParser.parseDropdown(field, value)
                else -> TextInputParser.parseStringInput(field, value)
            }
        }
    }

    /**
     * Writes the answers to the prompt's file as a JSON array of {"desc", "value"}, one per field.
     */
    fun writeToFile() {
        val answers = JSONArray()
        for ((i, field) in content.withIndex()) {
            answers.put(JSONObject().put("desc", field["desc"]).put("value", userInputs[i]))
        }
        // Overwrites the file on each call; the array follows the order of content.
        File(file.filePath).writeText(answers.toString())
    }
}
