/*
 * Logs a worker in with a background POST, stores the tokens from a successful reply, and shows
 * the outcome on the activity that started the task. onPreExecute shows a progress dialog the user
 * cannot dismiss. doInBackground checks the network, sends the request, and records the next UI
 * step as a closure in requestCallback. onPostExecute then dismisses the dialog and runs that
 * closure on the main thread. The activity is held weakly, so the steps look it up before touching
 * the UI.
 */
package com.tornevan.handheldamrchina.ui

import android.app.AlertDialog
import android.app.ProgressDialog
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
 * url, args and data go unchanged to HttpClient.post. callback receives the worker id only after a
 * successful login, and runs on the main thread.
 */
class WorkerLoginTask(context: FragmentActivity, private val url: String, private val args: List<Pair<String, Any?>>?, private val data: List<Pair<String, Any?>>?, private val callback: (worker: String) -> Unit) : AsyncTask<Void, Int, Void>() {
    private val contextRef: WeakReference<FragmentActivity> = WeakReference(context)
    /**
     * Every path through doInBackground assigns this before returning, so onPostExecute can call
     * it without a check.
     */
    private lateinit var requestCallback: () -> Unit
    /**
     * Created only if the activity still exists in onPreExecute.
     */
    private lateinit var dialog: ProgressDialog

    override fun onPreExecute() {
        super.onPreExecute()
        contextRef.get()?.let {
            dialog = ProgressDialog(it)
            dialog.setMessage(it.getString(R.string.verifying_password_message))
            dialog.setCanceledOnTouchOutside(false)
            // Nothing but onPostExecute can close the dialog while the request is pending.
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    override fun doInBackground(vararg params: Void?): Void? {
        contextRef.get()?.let {
            // On mobile data without permission to use it: offer to open the settings instead of logging in
            if (DeviceUtilities.getActiveNetwork(it) == DeviceUtilities.NETWORK_MOBILE_DATA && !User.isMobileDataAllowed()) {
                // Dialogs cannot be shown from the background thread, so the prompt is only built
                // here and shown later from onPostExecute. Returning right after means no login
                // request is sent.
                requestCallback = {
                    val builder = AlertDialog.Builder(it)
                    builder.setTitle(R.string.no_wifi_title)
                    builder.setMessage(R.string.no_wifi_message)
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.menu_settings) { dialogInterface, _ ->
                        contextRef.get()?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, SettingsFragment())?.addToBackStack(null)?.commit()
                        dialogInterface.dismiss()
                    }
                    builder.setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.show()
                }
                return null
            }
        }

        try {
            val request = HttpClient.post(url, args, data)
            // Reads the whole body as a separate copy, so the response can still be checked
            // afterwards.
            val response = request.peekBody(Long.MAX_VALUE)

            if (request.isSuccessful) {
                val stringResponse = response.string()
                val userObject = JSONObject(stringResponse)
                // A missing key throws JSONException, which the catch turns into the network error
                // alert. Values stored before the failing key stay stored; for example, if
                // cn_access_token is absent, the access token is already saved.
                val authToken = userObject["access_token"].toString()
                User.storeToken(authToken)
                val cnToken = userObject["cn_access_token"].toString()
                User.storeCnToken(cnToken)
                val workerId = userObject["worker_cn_user_id"].toString()
                User.storeWorkerId(workerId)
                requestCallback = {
                    callback(workerId)
                }
            } else {
                // The 401 and 509 codes each get their own alert text. Any other failure code
                // falls through to the generic network error.
                if (request.code() == 401) {
                    requestCallback = {
                        contextRef.get()?.let {
                            it.alert(
                                R.string.incorrect_password_message,
                                R.string.incorrect_password_title
                            ) {
                                positiveButton(android.R.string.ok) {
                                }
                            }.show()
                        }
                    }
                    Logger.i("Login failed, Incorrect credentials.")
                } else if (request.code() == 509) {
                    requestCallback = {
                        contextRef.get()?.let {
                            it.alert(
                                R.string.connect_user_inactive_message,
                                R.string.connect_user_inactive_title
                            ) {
                                positiveButton(android.R.string.ok) {
                                }
                            }.show()
                        }
                    }
                    Logger.i("Login failed, inactive user in connect.")
                } else {
                    requestCallback = {
                        contextRef.get()?.let {
                            it.alert(
                                R.string.unable_to_connect,
                                R.string.network_error_title
                            ) {
                                positiveButton(android.R.string.ok) {
                                }
                            }.show()
                        }
                    }
                    Logger.e("Login failed.")
                }
            }
        } catch (e: Exception) {
            // I/O errors from the request and JSON parsing errors both end here, with the same
            // alert as an unknown status code.
            requestCallback = {
                contextRef.get()?.let {
                    it.alert(
                        R.string.unable_to_connect,
                        R.string.network_error_title
                    ) {
                        positiveButton(android.R.string.ok) {
                        }
                    }.show()
                }
            }
            Logger.e("Login failed.")
            Logger.e(e)
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // A finished or destroyed activity has lost its windows: its progress dialog is not
        // dismissed, and nothing is shown on it.
        val activity = contextRef.get()
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        dialog.dismiss()
        // Runs exactly one of the closures chosen in doInBackground: the mobile data prompt, the
        // success callback, or one of the error alerts.
        requestCallback()
    }
}
