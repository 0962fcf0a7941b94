package com.tornevan.handheldamrchina.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * Contains the setting [key]
 * and its [properties] - [JSONObject]
 */
class Setting(var key: String, var properties: JSONObject) {
    /**
     * Get the property value
     * @param name - name of the property
     * @return property value
     */
    operator fun get(name: String): Any? {
        // Any lookup failure, including a missing key, yields null rather than an exception.
        return try {
            properties[name]
        } catch (e: Exception){
            null
        }
    }

    /**
     * Get the property value as a String
     * @param name - name of the property
     * @return property value as a String
     */
    fun getString(name: String): String? {
        return try {
            properties.getString(name)
        } catch (e: Exception){
            null
        }
    }

    /**
     * Get the property value as an integer
     * @param name - name of the property
     * @return property value as an integer
     */
    fun getInt(name: String): Int {
        // A missing or non-numeric property returns 0, so callers cannot tell it apart from a real
        // 0.
        return try {
            properties.getInt(name)
        } catch (e: Exception){
            0
        }
    }

    /**
     * Get the property value as a Double
     * @param name - name of the property
     * @return property value as a Double
     */
    fun getDouble(name: String): Double {
        // Failure returns 0.0, indistinguishable from a stored 0.0.
        return try {
            properties.getDouble(name)
        } catch (e: Exception){
            0.0
        }
    }

    /**
     * Get the property value as a list of Strings
     * @param name - name of the property
     * @return property value as a list of Strings
     */
    fun getStringList(name: String): List<String>? {
        // Returns null if the property is absent or not an array, or if any element cannot be read
        // as a string; a partial list is never returned.
        return try {
            val jsonArr = properties.getJSONArray(name)
            val list: MutableList<String> = mutableListOf()
            for (i in 0 until jsonArr.length()){
                list.add(jsonArr.getString(i))
            }
            list
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get the property value as an array of integers
     * @param name - name of the property
     * @return property value as an array of integers
     */
    fun getList(name: String): IntArray? {
        // Any element that is not convertible to an int discards the whole array and returns null.
        return try{
            val jsonArr = properties.getJSONArray(name)
            val list = IntArray(jsonArr.length())
            for (i in 0 until jsonArr.length()){
                list[i] = jsonArr.getInt(i)
            }
            list
        } catch (e: Exception){
            null
        }
    }
}
