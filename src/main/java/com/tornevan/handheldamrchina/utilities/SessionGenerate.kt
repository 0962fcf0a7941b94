/*
 * Posts a session request off the main thread, turns the server's answer into one deferred UI
 * action, and runs that action once the request is over. doInBackground first checks the active
 * network against the user's mobile-data setting, then posts to sessionUrl and reads the
 * sub-status code from the JSON body. It stores in requestCallback either a call to the caller's
 * callback with seven result strings or an alert dialog. onPostExecute, on the main thread, runs
 * that stored action only while the activity is still alive, and the activity is held weakly so
 * the task does not keep it in memory.
 */
package com.tornevan.handheldamrchina.utilities

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.support.v4.app.FragmentActivity
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.ui.SettingsFragment
import org.jetbrains.anko.alert
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * The callback receives pin, projectID, number, project, scriptPath, language and isBluetooth in
 * that order, each converted with toString from the result object.
 */
class SessionGenerate(context: FragmentActivity,
                      private val sessionUrl: String,
                      private val args: List<Pair<String, Any>>?,
                      private val data: List<Pair<String, Any>>?,
                      internal val callback: (String, String, String, String, String, String, String) -> Unit) : AsyncTask<Void, Int, Void>() {

    /**
     * Every return path of doInBackground assigns this, including the mobile-data refusal and the
     * catch, so onPostExecute calls it without a check; reading it unassigned would throw.
     */
    private lateinit var requestCallback: () -> Unit
    internal val contextRef = WeakReference(context)

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Void? {

        // Requests over mobile data are only sent if the user allowed it
        contextRef.get()?.let { context ->
            if (DeviceUtilities.getActiveNetwork(context) == DeviceUtilities.NETWORK_MOBILE_DATA && !User.isMobileDataAllowed()) {
                // The dialog is only built here and shown later from onPostExecute, because
                // doInBackground runs on a worker thread. Its settings button puts
                // SettingsFragment into view_container and adds it to the back stack, so Back
                // returns to the previous screen.
                requestCallback = {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.no_wifi_title)
                    builder.setMessage(R.string.no_wifi_message)
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.menu_settings) { dialogInterface, _ ->
                        contextRef.get()?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, SettingsFragment())?.addToBackStack(null)?.commit()
                        dialogInterface.dismiss()
                    }
                    builder.setNegativeButton(R.string.cancel) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    builder.show()
                }
                // Returning here skips the HTTP call entirely; if the activity is already gone,
                // this check is skipped and the request is still sent.
                return null
            }
        }

        try {
            val response = HttpClient.post(sessionUrl, args, data)
            // The body is read into a string once and then closed; that string serves both the
            // JSON parsing and the error log below.
            val jsonResponse = response.body()?.string()
            response.body()?.close()
            // Only successful responses are parsed; a missing subErrorCode or subStatus key makes
            // getInt or getString throw, which ends in the catch's connection-error alert.
            if(response.isSuccessful) {
                val newJSONResponse = JSONObject(jsonResponse)
                val subStatusCode: Int = newJSONResponse.getInt("subErrorCode")
                val subStatusMsg: String = newJSONResponse.getString("subStatus")
                // Captured once here, so the alerts for 5011, 5013, 5017 and the default branch
                // use the activity as it was during the request, while the other branches look it
                // up again when they run.
                val currentActivity = contextRef.get()

                when (subStatusCode) {

                    // Only this sub-status yields session data, for example result
                    // {"pin":"1234",...} leads to callback("1234", ...); any missing key in result
                    // throws and falls to the catch.
                    5000 -> {
                        val result: JSONObject = newJSONResponse["result"] as JSONObject
                        val pin: String = result["pin"].toString()
                        val projectId: String = result["projectID"].toString()
                        val number: String = result["number"].toString()
                        val project: String = result["project"].toString()
                        val scriptPath: String = result["scriptPath"].toString()
                        val language: String = result["language"].toString()
                        val isBluetoothFlag: String = result["isBluetooth"].toString()
                        requestCallback = {
                            callback(pin, projectId, number, project, scriptPath, language, isBluetoothFlag)
                        }
                    }

                    5011 -> {
                        requestCallback = {
                            currentActivity?.alert(R.string.no_prompts_available_message, R.string.no_prompts_available_title) {
                                positiveButton(android.R.string.ok) { }
                            }?.show()
                            Logger.i("Sub-status code: " + subStatusCode + ", Sub-status msg: " + subStatusMsg)
                        }
                    }

                    5012 -> {
                        requestCallback = {
                            contextRef.get()?.let { context ->
                                val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
                                alertDialog.setTitle(R.string.update_app_title)
                                alertDialog.setMessage(R.string.update_app_message)
                                alertDialog.setPositiveButton(R.string.update) { dialogInterface, _ ->
                                    dialogInterface.dismiss()
                                    try {
                                        // If nothing can handle the ACTION_VIEW intent, the
                                        // exception is only printed, and the dialog has already
                                        // been dismissed.
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tornevan.handheldamrchina")))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                alertDialog.setNegativeButton(R.string.cancel) { dialogInterface, _ ->
                                    dialogInterface.dismiss()
                                }
                                alertDialog.show()
                                Logger.i("App needs to be updated to latest version.")
                            }
                        }
                    }

                    5013 -> {
                        requestCallback = {
                            currentActivity?.alert(R.string.invalid_os, R.string.invalid_os_title) {
                                positiveButton(android.R.string.ok) { }
                            }?.show()
                            Logger.i("Sub-status code: " + subStatusCode + ", Sub-status msg: " + subStatusMsg)
                        }
                    }

                    5017 -> {
                        requestCallback = {
                            currentActivity?.alert(R.string.invalid_script, R.string.invalid_script_title) {
                                positiveButton(android.R.string.ok) { }
                            }?.show()
                            Logger.i("Sub-status code: " + subStatusCode + ", Sub-status msg: " + subStatusMsg)
                        }
                    }

                    else -> {
                        // Any other sub-status, including unknown ones, is reported as an
                        // incorrect PIN, with no button and nothing logged.
                        requestCallback = {
                            currentActivity?.alert(R.string.invalid_incorrect_pin, R.string.incorrect_pin_title)?.show()
                        }
                    }
                }
            } else if (response.code() == 401) {
                // A 401 shows the same incorrect-PIN message as the default sub-status branch, but
                // with an OK button.
                requestCallback = {
                    contextRef.get()?.alert(R.string.invalid_incorrect_pin, R.string.incorrect_pin_title) {
                        positiveButton(android.R.string.ok) { }
                    }?.show()
                }
                Logger.i("Login failed, Incorrect credentials.")
            } else {
                requestCallback = {
                    contextRef.get()?.alert(R.string.unable_to_connect, R.string.network_error_title) {
                        positiveButton(android.R.string.ok) { }
                    }?.show()
                }
                Logger.e("Login failed.")
                // Logs the raw body, which is null if the response had none.
                Logger.e(jsonResponse)
            }
        } catch (e: Exception) {
            // Covers network failures as well as unparseable JSON or missing keys from the success
            // path, all shown as the same connection error.
            requestCallback = {
                contextRef.get()?.alert(R.string.unable_to_connect, R.string.network_error_title) {
                    positiveButton(android.R.string.ok) { }
                }?.show()
            }
            Logger.e("Generate session failed.")
            Logger.e(e)
        }
        return null
    }

    /**
     * AsyncTask calls onCancelled instead of this method after cancel, so a cancelled task shows
     * no alert and never calls the callback.
     */
    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // A finished or destroyed activity has lost its windows: nothing is shown on it.
        val activity = contextRef.get()
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        // Runs whatever doInBackground stored: either the caller's callback with the session
        // values or one of the alerts.
        requestCallback()
    }
}
