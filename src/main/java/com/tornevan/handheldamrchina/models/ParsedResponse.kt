/*
 * Upload status built by parseJson, keyed by (prompt number, corpus code) pairs; maxSkippable is
 * null unless it is positive.
 */
package com.tornevan.handheldamrchina.models

import kotlin.Pair
import org.json.JSONObject

data class ParsedResponse(
    val uploadedPrompts: Set<Pair<Int, String>>,
    val uploadingPrompts: Map<Pair<Int, String>, JSONObject>,
    val skippedPrompts: Set<Pair<Int, String>>,
    val maxSkippable: Int?
)
