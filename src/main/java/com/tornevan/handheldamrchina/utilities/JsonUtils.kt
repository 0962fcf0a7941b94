/*
 * Turns JSON text or org.json trees into plain Kotlin maps and lists. It recurses through nested
 * objects and arrays, so the result contains no JSONObject or JSONArray.
 */
package com.tornevan.handheldamrchina.utilities

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun parseJSONObject(str: String?): Map<String, Any> {
    // Null, empty or whitespace-only input gives an empty map instead of a parse error. Malformed
    // text still throws JSONException.
    if (str == null || str.trim { it <= ' ' }.isEmpty()) return HashMap();
    return parseJSONObject(JSONObject(str))
}

@Throws(JSONException::class)
fun parseJSONArray(str: String?): List<Any> {
    if (str == null || str.trim { it <= ' ' }.isEmpty()) return ArrayList();
    return parseJSONArray(JSONArray(str))
}

@Throws(JSONException::class)
fun parseJSONObject(obj: JSONObject): Map<String, Any> {
    var ret = HashMap<String, Any>()
    for (key in obj.keys()) {
        // Scalars, including JSONObject.NULL, are stored unchanged.
        when (val value = obj.get(key)) {
            is JSONObject -> ret.put(key, parseJSONObject(value))
            is JSONArray -> ret.put(key, parseJSONArray(value))
            else -> ret.put(key, value)
        }
    }
    return ret
}

@Throws(JSONException::class)
fun parseJSONArray(arr: JSONArray): List<Any> {
    var ret = ArrayList<Any>()
    for (i in 0..arr.length() - 1) {
        when(val value = arr.get(i)) {
            is JSONArray -> ret.add(parseJSONArray(value))
            is JSONObject -> ret.add(parseJSONObject(value))
            else -> ret.add(value)
        }
    }
    return ret
}
