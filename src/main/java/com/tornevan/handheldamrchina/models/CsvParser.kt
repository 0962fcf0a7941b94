/*
 * Turns a CSV script file into an ordered list of prompts. parse opens the file with Apache
 * Commons CSV, taking the first record as the header row. It hands each data record, with a
 * 1-based number, to toPrompt. toPrompt reads the Type column and builds the matching prompt
 * subclass from the Corpus Code, Prompt or Inputs, and Attributes columns. The reader is closed
 * whether parsing succeeds or fails, and one row with an unrecognised type aborts the whole parse.
 */
package com.tornevan.handheldamrchina.models

import com.tornevan.handheldamrchina.models.prompts.AudioPrompt
import com.tornevan.handheldamrchina.models.prompts.ConversationPrompt
import com.tornevan.handheldamrchina.models.prompts.ImagePrompt
import com.tornevan.handheldamrchina.models.prompts.InstructionPrompt
import com.tornevan.handheldamrchina.models.prompts.Prompt
import com.tornevan.handheldamrchina.models.prompts.PromptType
import com.tornevan.handheldamrchina.models.prompts.TextInputPrompt
import com.tornevan.handheldamrchina.models.prompts.VideoPrompt
import com.tornevan.handheldamrchina.utilities.parseJSONObject

import java.io.BufferedReader
import java.io.FileReader
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVRecord

class CsvParser {
    companion object {
        /**
         * Column header names; in Commons CSV, looking up a record by a name that is absent from
         * the header row throws.
         */
        const val HEADER_PROMPT_TYPE = "Type"
        const val HEADER_CORPUS_CODE = "Corpus Code"
        const val HEADER_ATTRIBUTES = "Attributes"
        const val HEADER_PROMPT_TEXT = "Prompt"
        const val HEADER_INPUTS = "Inputs"
        fun parse(
            csvFile: String,
            pin: String,
            projectId: Int,
            outLoc: String
        ): List<Prompt> {
            val csvParser = CSVParser(BufferedReader(FileReader(csvFile)), CSVFormat.DEFAULT.withHeader())
            val promptsList = mutableListOf<Prompt>()

            try {
                for (row in csvParser.withIndex()) {
                    // row.index counts data records from 0, with the header already consumed, so
                    // the first record after the header becomes prompt number 1.
                    promptsList.add(toPrompt(row.index + 1, row.value, pin, projectId, outLoc))
                }
            } finally {
                // Closed also when a row throws.
                csvParser.close()
            }
            return promptsList
        }

        private fun toPrompt(promptNum: Int, row: CSVRecord, pin: String, projectId: Int, outLoc: String): Prompt {
            // Get attributes JSONObject
            val attributes = parseJSONObject(row[HEADER_ATTRIBUTES])

            // Instruction Prompt
            val promptType = row[HEADER_PROMPT_TYPE]
            // The Type cell is compared to each PromptType value by exact, case-sensitive string
            // equality.
            if (promptType == PromptType.INSTRUCTION.value) {
                return InstructionPrompt(promptNum, row[HEADER_CORPUS_CODE], projectId, pin, row[HEADER_PROMPT_TEXT], attributes, outLoc)
            }

            // Audio Recording Prompt
            else if (promptType == PromptType.AUDIO.value) {
                return AudioPrompt(promptNum, row[HEADER_CORPUS_CODE], projectId, pin, row[HEADER_PROMPT_TEXT], attributes, outLoc)
            }

            // Image Prompt
            else if (promptType == PromptType.IMAGE.value) {
                return ImagePrompt(promptNum, row[HEADER_CORPUS_CODE], projectId, pin, row[HEADER_PROMPT_TEXT], attributes, outLoc)
            }

            // Video Recording Prompt
            else if (promptType == PromptType.VIDEO.value) {
                return VideoPrompt(promptNum, row[HEADER_CORPUS_CODE], projectId, pin, row[HEADER_PROMPT_TEXT], attributes, outLoc)
            }

            // Text-Input Prompt
            else if (promptType == PromptType.TEXT_INPUT.value) {
                // Text-input prompts take their content from the Inputs column instead of the
                // Prompt column.
                val inputs = row[HEADER_INPUTS]
                return TextInputPrompt(promptNum, row[HEADER_CORPUS_CODE], projectId, pin, inputs, attributes, outLoc)
            } else if (promptType == PromptType.CONVERSATION.value)
                return ConversationPrompt(promptNum, row[HEADER_CORPUS_CODE], projectId, pin, row[HEADER_PROMPT_TEXT], attributes, outLoc)

                // Error
            else
                throw Exception("Invalid Prompt Type: ${row[HEADER_PROMPT_TYPE]}")
        }
    }
}
