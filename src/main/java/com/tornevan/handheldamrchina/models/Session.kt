package com.tornevan.handheldamrchina.models

import java.io.File
import kotlin.Pair
import org.json.JSONObject

/**
 * Each chunk path's file name, without its extension, must be an integer, e.g. "chunks/7.wav"
 * gives 7; any other name throws NumberFormatException.
 */
fun parseUploadedChunks(jsonObject: JSONObject?): Set<Int> {
    val uploadedChunks: MutableSet<Int> = mutableSetOf()

    if (jsonObject != null) {
        val chunksArray = jsonObject.getJSONArray("chunks")
        for (j in 0 until jsonObject.getJSONArray("chunks").length())
            uploadedChunks.add(File(chunksArray.getString(j)).nameWithoutExtension.toInt())
    }

    return uploadedChunks
}

/**
 * Maps each sequence number to its uploaded chunk numbers and whether that sequence is fully
 * uploaded; a null input gives an empty map.
 */
fun parseUploadingConversation(jsonObject: JSONObject?): Map<Int, Pair<Set<Int>, Boolean>> {
    val uploadedChunks: MutableMap<Int, Pair<Set<Int>, Boolean>> = mutableMapOf()

    if (jsonObject != null) {
        val sequences = jsonObject.getJSONObject("sequences")
        val keys = sequences.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val sequenceObject = sequences.getJSONObject(key)

            // Sequence keys must be integer strings, or toInt throws.
            val seqNum = key.toInt()
            val sequenceUploadedChunks = parseUploadedChunks(sequenceObject)
            val sequenceUploadedStatus = sequenceObject.getBoolean("uploaded")

            uploadedChunks[seqNum] = Pair(sequenceUploadedChunks, sequenceUploadedStatus)
        }
    }
    return uploadedChunks
}

/**
 * A null response gives empty sets and a null maxSkippable; a missing key throws JSONException.
 */
fun parseJson(jsonString: String?): ParsedResponse {
    println(jsonString)
    val totalUploadedPrompts: MutableSet<Pair<Int, String>> = mutableSetOf()
    val totalUploadingPrompts: MutableMap<Pair<Int, String>, JSONObject> = mutableMapOf()
    val skippedPrompts: MutableSet<Pair<Int, String>> = mutableSetOf()
    var maxSkippable: Int? = null

    if(jsonString == null) {
        return ParsedResponse(totalUploadedPrompts, totalUploadingPrompts, skippedPrompts, maxSkippable)
    }
    val mainJsonObject = JSONObject(jsonString)
    val resultJsonObject = mainJsonObject.getJSONObject("result")
    val uploadedDataArray = resultJsonObject.getJSONArray("uploaded")
    val uploadingDataArray = resultJsonObject.getJSONArray("uploading")
    maxSkippable = resultJsonObject.getInt("numskippable")

    for (i in 0 until uploadedDataArray.length()) {
        val jsonObject = uploadedDataArray.getJSONObject(i)
        val promptNum = jsonObject.getInt("promptnum")
        val corpusCode = jsonObject.getString("corpuscode")
        val isSkipped = jsonObject.getBoolean("skipped")

        val promptDetails = Pair(promptNum, corpusCode)
        totalUploadedPrompts.add(promptDetails)

        // Skipped prompts also count as uploaded, so skippedPrompts is always a subset of
        // uploadedPrompts.
        if (isSkipped) {
            skippedPrompts.add(promptDetails)
        }
    }

    // The range stops one short of the array length, so the last uploading entry is never added.
    for (i in 0 until uploadingDataArray.length() - 1) {
        val jsonObject = uploadingDataArray.getJSONObject(i)
        val promptNum = jsonObject.getInt("promptnum")
        val corpusCode = jsonObject.getString("corpuscode")

        val promptDetails = Pair(promptNum, corpusCode)
        // When two entries share a prompt number and corpus code, the later one replaces the
        // earlier.
        totalUploadingPrompts[promptDetails] = jsonObject
    }

    // Zero or a negative value means no prompt may be skipped, and is stored as null.
    if (maxSkippable <= 0) {
        maxSkippable = null
    }
    return ParsedResponse(totalUploadedPrompts, totalUploadingPrompts, skippedPrompts, maxSkippable)
}
