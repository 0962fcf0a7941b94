/*
 * Sends a POST to sessionUrl off the UI thread and turns the outcome into one deferred UI action,
 * stored in requestCallback and run by onPostExecute. doInBackground first checks whether the
 * device is on mobile data while the user disallows it; if so, no request is sent and a dialog
 * offering SettingsFragment is prepared instead. Otherwise the response body is read once, and a
 * successful reply is parsed as JSON and dispatched on its subErrorCode. Code 5000 passes seven
 * project fields to the caller's callback, and every other outcome, including HTTP failures and
 * exceptions, prepares an alert. The activity is held through a WeakReference so the running task
 * does not keep it alive.
 */
package com.tornevan.handheldamrchina.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.support.v4.app.FragmentActivity
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.utilities.DeviceUtilities
import java.lang.ref.WeakReference
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton
import org.json.JSONObject

class DownloadScriptAct(
        context: FragmentActivity,
        private val sessionUrl: String,
        private val args: List<Pair<String,Any?>>?,
        private val data: List<Pair<String,Any?>>?,
        val callback: (pin: String, projectId: String, projectNum: String, projectName: String, scriptUrl: String, language: String, isBluetooth: String) -> Unit) : AsyncTask<Void, Int, Void>() {

    /**
     * Each use re-reads this with get(), and every UI action checks for null, so if the activity
     * has been collected nothing is shown.
     */
    val contextRef: WeakReference<FragmentActivity> = WeakReference(context)
    /**
     * Each assignment replaces the previous action, and it is invoked only from onPostExecute on
     * the UI thread.
     */
    private lateinit var requestCallback: () -> Unit

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Void? {
        // Check network availability
        contextRef.get()?.let {
            // For example, on mobile data with isMobileDataAllowed() false, the only pending
            // action is the no-WiFi dialog. If the activity reference is already gone, this check
            // is skipped and the request still goes out.
            if (DeviceUtilities.getActiveNetwork(it) == DeviceUtilities.NETWORK_MOBILE_DATA &&
                    !User.isMobileDataAllowed()) {
                // The dialog is built inside the lambda because this method runs on a background
                // thread, and dialogs must be created on the UI thread.
                requestCallback = {
                    with (AlertDialog.Builder(it)) {
                        setTitle(R.string.no_wifi_title)
                        setMessage(R.string.no_wifi_message)
                        setCancelable(false)
                        // The Settings button swaps SettingsFragment into view_container and adds
                        // it to the back stack, so Back returns to the previous screen.
                        setPositiveButton(R.string.menu_settings, { dialog, _ ->
                            contextRef.get()
                                    ?.supportFragmentManager
                                    ?.beginTransaction()
                                    ?.replace(R.id.view_container, SettingsFragment())
                                    ?.addToBackStack(null)
                                    ?.commit()
                            dialog.dismiss()
                        })
                        setNegativeButton(R.string.cancel, { dialog, _ ->
                            dialog.dismiss()
                        })
                        show()
                    }
                }
                // Returning here skips the request, but onPostExecute still runs and shows the
                // dialog.
                return null
            }
        }
        try {
            val response = HttpClient.post(sessionUrl, args, data)

            // The body is read to a string once and then closed. That string is the only copy
            // available to the JSON parsing and to the error log below.
            val body = response.body()
            val responseBody = body?.string()
            body?.close()

            if (response.isSuccessful) {
                // A body that is not valid JSON, or one missing subErrorCode or subStatus, throws
                // JSONException and ends in the catch's connection-error alert.
                val obj = JSONObject(responseBody)

                val subStatusCode = obj.getInt("subErrorCode")
                val subStatusMsg = obj.getString("subStatus")
                // Captured once here for the 5011, 5013 and fallback alerts; onPostExecute runs
                // none of them once the activity is finishing or destroyed.
                val activity = contextRef.get()

                // Dispatch uses the server's sub-status, so an HTTP success can still end in a
                // refusal alert.
                when (subStatusCode) {
                    5000 -> {
                        // The cast and each get throw if result is not an object or a key is
                        // missing. toString turns numbers and booleans into text, so a boolean
                        // isBluetooth of true reaches the callback as "true".
                        val resultObj = obj.get("result") as JSONObject

                        val pin = resultObj.get("pin").toString()
                        val projectId = resultObj.get("projectID").toString()
                        val projectNum = resultObj.get("number").toString()
                        val projectName = resultObj.get("project").toString()
                        val scriptUrl = resultObj.get("scriptPath").toString()
                        val language = resultObj.get("language").toString()
                        val isBluetooth = resultObj.get("isBluetooth").toString()

                        // The caller's callback is deferred as well, so it runs on the UI thread
                        // after the task finishes and only while the activity is alive.
                        requestCallback = {
                            callback(pin, projectId, projectNum, projectName, scriptUrl, language, isBluetooth)
                        }
                    }
                    5011 -> {
                        requestCallback = {
                            activity?.let {
                                it.alert(R.string.no_prompts_available_message, R.string.no_prompts_available_title) {
                                    okButton { }
                                }?.show()
                            }
                            Logger.i("Sub-status code: $subStatusCode, Sub-status msg: $subStatusMsg")
                        }
                    }
                    5012 -> {
                        requestCallback = {
                            contextRef.get()?.let {
                                with(AlertDialog.Builder(it)) {
                                    setTitle(R.string.update_app_title)
                                    setMessage(R.string.update_app_message)
                                    setPositiveButton(R.string.update) { dialog, _ ->
                                        dialog.dismiss()
                                        // If no app handles the ACTION_VIEW intent, startActivity
                                        // throws; the exception is printed and the dialog is
                                        // already dismissed.
                                        try {
                                            it.startActivity(Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=com.tornevan.handheldamrchina")))
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    setNegativeButton(R.string.cancel, { dialog, _ ->
                                        dialog.dismiss()
                                    })
                                    show()
                                }
                                Logger.i("App needs to be updated to latest version.")
                            }
                        }
                    }
                    5013 -> {
                        requestCallback = {
                            activity?.let {
                                it.alert(R.string.invalid_os, R.string.invalid_os_title) {
                                    okButton { }
                                }?.show()
                            }
                            Logger.i("Sub-status code: $subStatusCode, Sub-status msg: $subStatusMsg")
                        }
                    }
                    else -> {
                        // Any sub-status other than 5000, 5011, 5012 and 5013, including unknown
                        // ones, is shown as an incorrect PIN, and this alert sets no OK button.
                        requestCallback = {
                            activity?.let {
                                it.alert(R.string.invalid_incorrect_pin, R.string.incorrect_pin_title)?.show()
                            }
                        }
                    }
                }
            } else {
                // HTTP 401 is reported as wrong credentials. Every other unsuccessful code shows
                // the connection alert, and the raw body is logged.
                if (response.code() == 401) {
                    requestCallback = {
                        contextRef.get()?.let {
                            it.alert(R.string.invalid_incorrect_pin, R.string.incorrect_pin_title) {
                                okButton { }
                            }?.show()
                        }
                    }
                    Logger.i("Login failed, Incorrect credentials.")
                } else {
                    requestCallback = {
                        contextRef.get()?.let {
                            it.alert(R.string.unable_to_connect, R.string.network_error_title) {
                                okButton { }
                            }?.show()
                        }
                    }
                    Logger.e("Login failed.")
                    Logger.e(responseBody)
                }
            }
        } catch (e: Exception) {
            // Any exception from the request, from reading the body or from JSON handling lands
            // here and replaces the pending action with the network-error alert.
            requestCallback = {
                contextRef.get()?.let {
                    it.alert(R.string.unable_to_connect, R.string.network_error_title) {
                        okButton { }
                    }?.show()
                }
            }
            Logger.e("Generate pins failed.")
            Logger.e(e)
        }
        // The task returns no result value; the outcome reaches the UI thread only through
        // requestCallback.
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // requestCallback is a lateinit set on every path of doInBackground, so it is always
        // initialised here; this runs on the UI thread, which is why all dialogs and the caller's
        // callback are deferred into it.
        // A finished or destroyed activity has lost its windows: nothing is shown on it.
        val activity = contextRef.get()
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        requestCallback()
    }
}
