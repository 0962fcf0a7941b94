/*
 * Names a prompt's instruction file from pin, prompt number and corpus code, using the fixed
 * instruction extension.
 */
package com.tornevan.handheldamrchina.models.prompts

class InstructionFile (
    destination: String,
    pin: String,
    promptNum: Int,
    corpusCode: String
) : FileHolder(destination, pin, promptNum, corpusCode) {
    override val filePath = "$destination/${pin}_${promptNum}_$corpusCode.instruction"
}
