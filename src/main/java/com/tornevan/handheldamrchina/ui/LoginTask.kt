/*
 * Sends a PIN login request on a background thread while a non-cancelable progress dialog is
 * shown, then, back on the main thread, dismisses the dialog and runs one deferred action chosen
 * by the outcome. doInBackground shows nothing itself. Each outcome stores a closure in
 * requestCallback, and onPostExecute invokes it: blocked mobile data, approved PIN, a server
 * sub-status, 401, another HTTP error, or an exception. The activity is held only weakly, so UI
 * steps re-read it and skip when it is gone. Only sub-status 5000 reaches the caller's callback,
 * with seven result fields as strings.
 */
package com.tornevan.handheldamrchina.ui

import android.app.AlertDialog
import android.app.ProgressDialog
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
import org.json.JSONObject

/**
 * url, args and data are passed unchanged to HttpClient.post. callback receives pin, projectID,
 * number, project, scriptPath, language and isBluetooth in that order.
 */
class LoginTask(context: FragmentActivity,
                private val url: String,
                private val args: List<Pair<String, Any?>>?,
                private val data: List<Pair<String, Any?>>?,
                private val callback: (String?, String, String, String, String, String, String) -> Unit)
    : AsyncTask<Void, Int, Void?>() {

    /**
     * The weak reference lets the activity be garbage collected while the request runs, so each
     * get() may return null.
     */
    private val contextRef = WeakReference<FragmentActivity>(context)

    /**
     * Only initialized if the activity still exists in onPreExecute; onPostExecute dismisses it
     * only while that activity is still alive.
     */
    private lateinit var dialog: ProgressDialog

    /**
     * Set on every path through doInBackground except when the activity is gone before the network
     * check; then onPostExecute, which finds no activity, does not run it.
     */
    private lateinit var requestCallback: () -> Unit

    /**
     * Runs on the main thread before doInBackground. If the activity is already gone, no dialog is
     * created.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        contextRef.get()?.let {
            dialog = ProgressDialog(it)
            dialog.setMessage(it.getString(R.string.verifying_pin_message))
            dialog.setCanceledOnTouchOutside(false)
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // dismisses it.
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    override fun doInBackground(vararg params: Void?): Void? {
        val context = contextRef.get()
        // If the activity is already gone, the network check is skipped and the request is still
        // sent.
        context?.let {
            // Check active network
            val network = DeviceUtilities.getActiveNetwork(context)
            // A mobile data network with mobile data disallowed stops the login before any request
            // is sent; the wifi prompt is deferred to onPostExecute because dialogs cannot be
            // built on the background thread.
            if (network == DeviceUtilities.NETWORK_MOBILE_DATA && !User.isMobileDataAllowed()) {
                requestCallback = {
                    // Show alert dialog to connect to wifi
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.no_wifi_title)
                    builder.setMessage(R.string.no_wifi_message)
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.menu_settings) { di, _ ->
                        val newActivity = contextRef.get()
                        // The settings button re-reads the activity at click time and opens
                        // SettingsFragment in view_container. Because the transaction is added to
                        // the back stack, Back returns to the previous screen.
                        newActivity?.let {
                            val fragmentManager = newActivity.supportFragmentManager
                            fragmentManager?.let {
                                fragmentManager.beginTransaction()?.replace(R.id.view_container, SettingsFragment())
                                        ?.addToBackStack(null)?.commit()
                            }
                        }
                        di.dismiss()
                    }
                    builder.setNegativeButton(R.string.cancel) { di, _ ->
                        di.dismiss()
                    }
                    builder.show()
                }
                // Returning here sends no request; requestCallback has already been set to show
                // the wifi prompt.
                return null
            }
        }
        try {
            // Any exception from the request, from reading the body or from parsing below falls to
            // the catch, which shows the network error alert.
            val response = HttpClient.post(url, args, data)
            // The body is read into a string once and then closed, so later branches use
            // responseBodyString rather than the body.
            val responseBodyString = response.body()?.string()
            response.body()?.close()
            when {
                response.isSuccessful -> {
                    // A body that is not JSON throws here. So does a missing subErrorCode or
                    // subStatus key, since getInt and getString throw when a key is absent. Either
                    // way the catch handles it as a network error.
                    val jsonObject = JSONObject(responseBodyString)
                    // Check response sub-status code
                    val subStatus = jsonObject.getInt("subErrorCode")
                    val subStatusMsg = jsonObject.getString("subStatus")
                    // Captured on the background thread. The 5011, 5013, 5017 and default alerts
                    // use this snapshot, while 5012 re-reads the reference when the closure runs.
                    val activity = contextRef.get()
                    when(subStatus) {
                        // PIN approved
                        5000 -> {
                            // get() throws when a key is missing, and the cast throws if result is
                            // not an object. toString turns values into text, for example a
                            // numeric projectID 42 into "42" and isBluetooth true into "true".
                            val result = jsonObject["result"] as JSONObject
                            val strPin = result["pin"].toString()
                            val projectID = result["projectID"].toString()
                            val projectNum = result["number"].toString()
                            val projectName = result["project"].toString()
                            val filePath = result["scriptPath"].toString()
                            val languageId = result["language"].toString()
                            val isBluetooth = result["isBluetooth"].toString()
                            // The caller's callback runs only from onPostExecute, and therefore
                            // only when the activity is still alive at that point.
                            requestCallback = {
                                callback.invoke(strPin, projectID, projectNum, projectName, filePath, languageId, isBluetooth)
                            }
                        }
                        // No prompts available
                        5011 -> {
                            requestCallback = {
                                activity?.let {
                                    activity.alert(R.string.no_prompts_available_message, R.string.no_prompts_available_title) { positiveButton(android.R.string.ok) {} }.show()
                                }
                                Logger.i("Sub-status code: $subStatus, Sub-status msg: $subStatusMsg")
                            }
                        }
                        // Invalid OS
                        5013 -> {
                            requestCallback = {
                                activity?.let {
                                    activity.alert(R.string.invalid_os, R.string.invalid_os_title) { positiveButton(android.R.string.ok) {} }.show()
                                }
                                Logger.i("Sub-status code: $subStatus, Sub-status msg: $subStatusMsg")
                            }
                        }
                        // Invalid script
                        5017 -> {
                            requestCallback = {
                                activity?.let {
                                    activity.alert(R.string.invalid_script, R.string.invalid_script_title) { positiveButton(android.R.string.ok) {} }.show()
                                }
                                Logger.i("Sub-status code: $subStatus, Sub-status msg: $subStatusMsg")
                            }
                        }
                        // App update required
                        5012 -> {
                            // App update required: the dialog offers Update, which opens the store
                            // listing, or Cancel.
                            requestCallback = {
                                contextRef.get()?.let { updateActivity ->
                                    val updateBuilder = AlertDialog.Builder(updateActivity)
                                    updateBuilder.setTitle(R.string.update_app_title)
                                    updateBuilder.setMessage(R.string.update_app_message)
                                    updateBuilder.setPositiveButton(R.string.update) { di, _ ->
                                        di.dismiss()
                                        // startActivity throws if no installed app can handle the
                                        // view intent; the error is only printed and no message is
                                        // shown.
                                        try {
                                            val url = "https://play.google.com/store/apps/details?id=com.tornevan.handheldamrchina"
                                            updateActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    updateBuilder.setNegativeButton(R.string.cancel) { di, _ -> di.dismiss() }
                                    updateBuilder.show()
                                    Logger.i("App needs to be updated to latest version.")
                                }
                            }
                        }
                        else -> {
                            // Any sub-status not listed above, including unknown codes, is shown
                            // as an incorrect PIN. Nothing is logged in this case, and this alert
                            // is built without an OK button block.
                            requestCallback = {
                                activity?.let {
                                    activity.alert(R.string.invalid_incorrect_pin, R.string.incorrect_pin_title).show()
                                }
                            }
                        }
                    }
                }
                // Unauthorized
                response.code() == 401 -> {
                    // Checked only when the response is not successful, so this branch handles a
                    // 401 status code.
                    requestCallback = {
                        contextRef.get()?.let { alertActivity ->
                            alertActivity.alert(R.string.invalid_incorrect_pin, R.string.incorrect_pin_title) {
                                positiveButton(android.R.string.ok) {}
                            }.show()
                        }
                    }
                    Logger.i("Login failed, Incorrect credentials.")
                }
                else -> {
                    // Any other unsuccessful status shows a connection error, and the raw body is
                    // logged for diagnosis.
                    requestCallback = {
                        contextRef.get()?.let { alertActivity ->
                            alertActivity.alert(R.string.unable_to_connect, R.string.network_error_title) {
                                positiveButton(android.R.string.ok) {}
                            }.show()
                        }
                    }
                    Logger.e("Login failed.")
                    Logger.e(responseBodyString)
                }
            }

        } catch (e: Exception) {
            // An exception from the request or from parsing gets the same alert as an HTTP error.
            requestCallback = {
                contextRef.get()?.let { alertActivity ->
                    alertActivity.alert(R.string.unable_to_connect, R.string.network_error_title) {
                        positiveButton(android.R.string.ok) {}
                    }.show()
                }
            }
            Logger.e("Login failed.")
            Logger.e(e)
        }
        return null
    }

    /**
     * Runs on the main thread after doInBackground returns.
     */
    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // A finished or destroyed activity has lost its windows: its progress dialog is not
        // dismissed, and nothing is shown on it.
        val activity = contextRef.get()
        // A cleared weak reference never becomes non-null again. So an activity present here was
        // also present in onPreExecute and at the start of doInBackground, which means dialog and
        // requestCallback are both initialized below.
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        dialog.dismiss()
        // The stored action runs exactly once, after the progress dialog is gone.
        requestCallback()
    }
}
