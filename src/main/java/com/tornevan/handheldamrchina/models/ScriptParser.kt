/*
 * Locates a session's script inside a directory and sends it to the XML or CSV parser according to
 * its file extension. getScript checks a fixed list of relative paths in priority order, so
 * script.csv wins over the XML paths, and returns the first path that exists. parseScript wraps
 * every failure in a ScriptError whose cause is the original exception, including a missing script
 * or an unknown extension.
 */
package com.tornevan.handheldamrchina.models

import com.tornevan.handheldamrchina.models.prompts.Prompt
import java.io.File

fun parseScript(scriptDir: File, pin: String, projectId: Int, outLoc: String): List<Prompt> {
    try {
        val script = getScript(scriptDir)
        val prompts: List<Prompt>
        if (script.endsWith(".xml")) {
            prompts = XmlParser.parse(script, pin, projectId, outLoc)
        } else if (script.endsWith(".csv")) {
            prompts = CsvParser.parse(script, pin, projectId, outLoc)
        } else {
            throw Exception("Unknown script format: $script")
        }
        return prompts
    } catch (e: Exception) {
        throw ScriptError().initCause(e)
    }
}


private fun getScript(scriptDir: File): String {
    val polyReleaseScriptName = "script.csv"
    val supportedScripts = listOf(
        polyReleaseScriptName,
        "Scripts/prompts.xml",
        "Scripts/testprompts.xml"
    )
    for (supportedScript in supportedScripts) {
        val path = File(scriptDir, supportedScript)
        if (path.exists())
            return path.absolutePath
    }
    throw Exception("Script not found.")
}
