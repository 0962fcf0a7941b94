/*
 * Sends a POST request to the given URL on a background thread and reports the outcome on the UI
 * thread. doInBackground never touches views directly; it stores the UI reaction in
 * requestCallback, which onPostExecute runs after the background work finishes. Before the
 * request, it checks whether the active network is mobile data the user has not allowed; if so, it
 * skips the request and queues a dialog that offers the settings screen. A successful response
 * hands workerId to the caller's callback. A 401 queues an incorrect-password alert, and any other
 * failure or exception queues a network error alert. The activity is held through a weak reference
 * and looked up again inside each queued action.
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

class GeneratePinsTask(
    context: FragmentActivity, private val url: String, private val workerId: String,
    private val callback: (String) -> Unit
) : AsyncTask<Void, Int, Void>() {

    /**
     * Held weakly so a long-running request does not keep a destroyed activity alive; each use
     * calls get() and handles null.
     */
    val contextRef: WeakReference<FragmentActivity> = WeakReference(context)
    private var dialog: ProgressDialog? = null
    /**
     * Assigned on every path through doInBackground and invoked in onPostExecute, so it is set
     * before it is read.
     */
    private lateinit var requestCallback: () -> Unit

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Void? {
        val activity = contextRef.get()

        // When the activity is already gone, the network check is skipped and the request still
        // runs.
        if (activity != null) {
            // On mobile data without permission to use it: ask the user to open settings
            if (DeviceUtilities.getActiveNetwork(activity) == DeviceUtilities.NETWORK_MOBILE_DATA && !User.isMobileDataAllowed()) {
                requestCallback = {
                    AlertDialog.Builder(activity).apply {

                        setTitle(R.string.no_wifi_title)
                        setMessage(R.string.no_wifi_message)
                        setCancelable(false)
                        setPositiveButton(R.string.menu_settings) { dialog, _ ->

                            //Open settings
                            val settingsActivity = contextRef.get()
                            // Adding the transaction to the back stack lets Back return to the
                            // screen that was replaced.
                            settingsActivity
                                ?.supportFragmentManager
                                ?.beginTransaction()
                                ?.replace(R.id.view_container, SettingsFragment())
                                ?.addToBackStack(null)
                                ?.commit()

                            dialog.dismiss()
                        }
                        setNegativeButton(R.string.cancel) { dialog, _ ->
                            dialog.dismiss()
                        }
                    }.show()
                }

                // Returning here means no HTTP request is made on disallowed mobile data.
                return null
            }
        }

        try {

            val response = HttpClient.post(url)
            // The body is read into a string before closing so it can still be logged after close.
            // Long.MAX_VALUE means it is never truncated. The body is closed also when the read
            // fails.
            val responseString = try { response.peekBody(Long.MAX_VALUE).string() } finally { response.body()?.close() }

            if (response.isSuccessful) {

                // On success only workerId is passed on; the response body is not used.
                requestCallback = {
                    callback(workerId)
                }
            } else if (response.code() == 401) {
                // The activity is fetched again here because it may have been destroyed while the
                // request was running.
                requestCallback = {
                    contextRef.get()?.alert(
                        R.string.incorrect_password_message,
                        R.string.incorrect_password_title
                    ) {
                        positiveButton(android.R.string.ok) { /* do nothing */ }
                    }?.show()
                }
                Logger.i("Generate pins failed, Incorrect credentials.")
            } else {

                requestCallback = {
                    contextRef.get()?.alert(R.string.unable_to_connect, R.string.network_error_title) {
                        positiveButton(android.R.string.ok) { /* do nothing */
                        }
                    }?.show()
                }

                Logger.e("Generate pins failed.")
                Logger.e(responseString)
            }
        } catch (e: Exception) {

            requestCallback = {
                contextRef.get()?.alert(R.string.unable_to_connect, R.string.network_error_title) {
                    positiveButton(android.R.string.ok) { /* do nothing */
                    }
                }?.show()
            }
            Logger.e("Generate pins failed.")
            Logger.e(e)
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // Runs on the main thread, so the dialogs queued during doInBackground can be shown safely
        // from here.
        requestCallback()
    }
}
