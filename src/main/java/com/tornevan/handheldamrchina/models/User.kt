/*
 * Keeps the signed-in session and device settings in one private SharedPreferences file, with each
 * entry exposed on a single shared object as a getter, a setter or a store/remove function. login
 * writes the core session entries in one edit. logout clears most of them but keeps email, tokens,
 * worker id, task id and project type. isLoggedIn checks seven of the strings login writes. Every
 * write calls edit() and then apply(), so later reads see the new value at once while the disk
 * write runs in the background.
 */
package com.tornevan.handheldamrchina.models

import android.content.Context
import android.content.SharedPreferences

import com.tornevan.handheldamrchina.MainApplication

object User{
    /**
     * PREFS_NAME is a const, so its value can be used here even though it is declared further
     * down; the file is opened when the object is first accessed.
     */
    private val sharedPrefs: SharedPreferences? = MainApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private const val PREFS_NAME = "AMRPrefs"

    private const val EMAIL_KEY = "email"
    private const val PIN_KEY = "pin"
    private const val PROJECT_ID_KEY = "projectID"
    private const val PROJECT_NAME_KEY = "projectName"
    private const val PROJECT_NUM_KEY = "projectNumber"
    private const val RESOURCE_PATH_KEY = "resourcePath"
    private const val ALLOW_MOBILE_DATA_KEY = "useMobile"
    private const val SKIP_INFO_SHOWN_KEY = "skipInfo"
    private const val LANGUAGE_KEY = "language"
    private const val TOKEN_KEY = "token"
    private const val CN_TOKEN_KEY = "cnToken"
    private const val TASK_ID = "taskId"
    private const val WORKER_Id_KEY = "workerId"
    private const val BLUETOOTH_KEY = "bluetooth"
    private const val PROJECT_TYPE_KEY = "projectType"
    /**
     * Resets the skip-info flag to false on every login; bluetooth is stored as a string
     * defaulting to "false", and token, cnToken, workerId, taskId and projectType are left
     * unchanged.
     */
    fun login(email: String, pin: String, projectId: String, projectNum: String, projectName: String, resourcePath: String, language: String, allowMobileData: Boolean = false, bluetooth: String = "false") {
        sharedPrefs?.edit()?.apply {
            putString(PIN_KEY, pin)
            putString(EMAIL_KEY, email)
            putString(PROJECT_ID_KEY, projectId)
            putString(PROJECT_NUM_KEY, projectNum)
            putString(PROJECT_NAME_KEY, projectName)
            putString(RESOURCE_PATH_KEY, resourcePath)
            putBoolean(ALLOW_MOBILE_DATA_KEY, allowMobileData)
            putBoolean(SKIP_INFO_SHOWN_KEY, false)
            putString(LANGUAGE_KEY, language)
            putString(BLUETOOTH_KEY, bluetooth)
        }?.apply()
    }

    /**
     * Removes what login wrote except email, so the address survives while isLoggedIn turns false
     * because the pin is gone; afterwards isMobileDataAllowed reads its default of true, not the
     * false login may have stored.
     */
    fun logout() {
        sharedPrefs?.edit()?.apply {
            remove(PIN_KEY)
            remove(PROJECT_ID_KEY)
            remove(PROJECT_NUM_KEY)
            remove(PROJECT_NAME_KEY)
            remove(RESOURCE_PATH_KEY)
            remove(ALLOW_MOBILE_DATA_KEY)
            remove(SKIP_INFO_SHOWN_KEY)
            remove(LANGUAGE_KEY)
            remove(BLUETOOTH_KEY)
        }?.apply()
    }

    /**
     * True only when all seven strings are present; bluetooth and the mobile data flag are not
     * checked, and an email saved by storeEmail alone is not enough.
     */
    fun isLoggedIn(): Boolean {
        sharedPrefs?.let {
            return (it.getString(PIN_KEY, null) != null &&
                    it.getString(EMAIL_KEY, null) != null &&
                    it.getString(PROJECT_ID_KEY, null) != null &&
                    it.getString(PROJECT_NUM_KEY, null) != null &&
                    it.getString(PROJECT_NAME_KEY, null) != null &&
                    it.getString(RESOURCE_PATH_KEY, null) != null &&
                    it.getString(LANGUAGE_KEY, null) != null)
        }

        return false
    }

    val pin : String ? get() {
        return sharedPrefs?.getString(PIN_KEY, null)
    }

    val email : String ? get() {
        return sharedPrefs?.getString(EMAIL_KEY, null)
    }

    val projectId : String ? get() {
        return sharedPrefs?.getString(PROJECT_ID_KEY, null)
    }

    val projectNum : String? get() {
        return sharedPrefs?.getString(PROJECT_NUM_KEY, null)
    }

    val projectName : String? get() {
        return sharedPrefs?.getString(PROJECT_NAME_KEY, null)
    }

    val resourcePath : String? get() {
        return sharedPrefs?.getString(RESOURCE_PATH_KEY, null)
    }
    /**
     * Unlike the other getters, token and cnToken fall back to an empty string when absent, so
     * callers get "" rather than null unless there is no preferences object.
     */
    val token : String? get() {
        return sharedPrefs?.getString(TOKEN_KEY,"")
    }

    val cnToken : String? get() {
        return sharedPrefs?.getString(CN_TOKEN_KEY,"")
    }
    val workerId : String? get() {
        return sharedPrefs?.getString(WORKER_Id_KEY,null)
    }

    val bluetooth : String? get() {
        return sharedPrefs?.getString(BLUETOOTH_KEY, null)
    }

    fun allowMobileData() {
        sharedPrefs?.edit()?.apply {
            putBoolean(ALLOW_MOBILE_DATA_KEY, true)
        }?.apply()
    }

    fun disallowMobileData() {
        sharedPrefs?.edit()?.apply {
            putBoolean(ALLOW_MOBILE_DATA_KEY, false)
        }?.apply()
    }

    /**
     * Returns true when the entry is missing, for example after logout, but false when there is no
     * preferences object.
     */
    fun isMobileDataAllowed(): Boolean {
        sharedPrefs?.let {
           return it.getBoolean(ALLOW_MOBILE_DATA_KEY, true)
        }

        return false
    }

    /**
     * Reads false until set, and each login sets it back to false.
     */
    var isSkipInfoShown: Boolean set(hasShown) {
        sharedPrefs?.edit()?.apply {
            putBoolean(SKIP_INFO_SHOWN_KEY, hasShown)
        }?.apply()
    }

    get() {
        sharedPrefs?.let {
            return it.getBoolean(SKIP_INFO_SHOWN_KEY, false)
        }

        return false
    }

    fun storeToken(token:String){
        sharedPrefs?.edit()?.apply {
            putString(TOKEN_KEY, token)
        }?.apply()
    }

    fun storeCnToken(cnToken:String){
        sharedPrefs?.edit()?.apply {
            putString(CN_TOKEN_KEY, cnToken)
        }?.apply()
    }

    fun storeWorkerId(workId:String){
        sharedPrefs?.edit()?.apply {
            putString(WORKER_Id_KEY, workId)
        }?.apply()
    }
    /**
     * Writes only the email, which logout keeps; isLoggedIn stays false until login stores the
     * other entries.
     */
    fun storeEmail(email:String){
        sharedPrefs?.edit()?.apply {
            putString(EMAIL_KEY, email)
        }?.apply()
    }
    var projectType:String? get() {
        return sharedPrefs?.getString(PROJECT_TYPE_KEY,null)
    }
    set(type){
        // A null type removes the entry, since putString treats a null value like remove; the
        // taskId and language setters behave the same way.
        sharedPrefs?.edit()?.apply {
            putString(PROJECT_TYPE_KEY, type)
        }?.apply()
    }
    fun removeToken(){
        sharedPrefs?.edit()?.apply {
            remove(TOKEN_KEY)
        }?.apply()
    }

    fun removeCnToken(){
        sharedPrefs?.edit()?.apply {
            remove(CN_TOKEN_KEY)
        }?.apply()
    }

    fun removeWorkerId() {
        sharedPrefs?.edit()?.apply {
            // Stores an empty string instead of removing the entry, so workerId reads ""
            // afterwards, not null.
            putString(WORKER_Id_KEY, "")
        }?.apply()
    }

    /**
     * Gets chosen Task Id
     */
    var taskId:String? get() {
        return sharedPrefs?.getString(TASK_ID,null)
    }
    /**
     * Stores chosen Task Id to Preferences
     */
    set(taskId){
        sharedPrefs?.edit()?.apply {
            putString(TASK_ID, taskId)
        }?.apply()
    }

    /**
     * Removes Task Id from stored preferences
     */
    fun removeTaskId() {
        sharedPrefs?.edit()?.apply {
            remove(TASK_ID)
        }?.apply()
    }

    var language : String? get() {
        return sharedPrefs?.getString(LANGUAGE_KEY, null)
    }
    set(language){
        sharedPrefs?.edit()?.apply {
            putString(LANGUAGE_KEY, language)
        }?.apply()
    }

    fun removeLanguage() {
        sharedPrefs?.edit()?.apply {
            remove(LANGUAGE_KEY)
        }?.apply()
    }
}
