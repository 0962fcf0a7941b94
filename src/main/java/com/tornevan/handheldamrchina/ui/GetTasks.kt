/*
 * Fetches a task list from the given URL on a background thread behind a blocking progress dialog,
 * then hands the parsed tasks to the caller's callback on the main thread. doInBackground builds
 * no UI; it stores the next step as a closure in requestCallback. onPostExecute dismisses the
 * dialog and runs that closure. A failure, a 401 response or a disallowed mobile-data connection
 * each end in an alert instead of the callback. The activity is held weakly, so each step that
 * needs it checks that it is still there.
 */
package com.tornevan.handheldamrchina.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.AsyncTask
import android.support.v4.app.FragmentActivity
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.httprequests.Task
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.utilities.DeviceUtilities
import com.google.gson.Gson
import java.lang.ref.WeakReference
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton

class GetTasks(context: FragmentActivity, private val url: String, private val callback: (List<Task>) -> Unit) : AsyncTask<Void, Int, Void>() {
    private lateinit var dialog: ProgressDialog
    /**
     * Assigned on the worker thread and invoked on the main thread; every path through
     * doInBackground assigns it before onPostExecute reads it.
     */
    private lateinit var requestCallback: () -> Unit
    private val contextRef = WeakReference(context)

    override fun onPreExecute() {
        super.onPreExecute()
        contextRef.get()?.let {
            dialog = ProgressDialog(it).apply {
                setMessage(it.getString(R.string.loading_tasks))
                setCanceledOnTouchOutside(false)
                // Neither the back key nor an outside touch closes it; only onPostExecute
                // dismisses it.
                setCancelable(false)
                show()
            }
        }
    }

    /**
     * If the activity is already gone here, the mobile-data check is skipped and the request is
     * still made.
     */
    override fun doInBackground(vararg params: Void): Void? {
        contextRef.get()?.let { context ->
            val onMobileData = DeviceUtilities.getActiveNetwork(context) == DeviceUtilities.NETWORK_MOBILE_DATA
            // The request is skipped only when the active network is mobile data and the user has
            // not allowed mobile data.
            if (onMobileData && !User.isMobileDataAllowed()) {
                // The positive button opens SettingsFragment on the back stack, so pressing back
                // returns to the current screen.
                requestCallback = {
                    AlertDialog.Builder(context).apply {
                        setTitle(R.string.no_wifi_title)
                        setMessage(R.string.no_wifi_message)
                        setCancelable(false)
                        setPositiveButton(R.string.menu_settings) { di, _ ->
                            contextRef.get()?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, SettingsFragment())?.addToBackStack(null)?.commit()
                            di.dismiss()
                        }
                        setNegativeButton(R.string.cancel) { di, _ -> di.dismiss() }
                        show()
                    }
                }
                // Returning here skips the HTTP request entirely.
                return null
            }
        }
        try {
            val res = HttpClient.get(url)
            // The whole body is copied first, so the text is still readable after the response
            // body is closed two lines below.
            val response = res.peekBody(Long.MAX_VALUE)
            val string = response.string()
            res.body()?.close()
            when {
                res.isSuccessful -> {
                    val gson = Gson()
                    // A body that is not a JSON array of Task throws here and falls to the catch
                    // block, which shows a connection error.
                    val list = gson.fromJson(string, Array<Task>::class.java).asList()
                    contextRef.get().let { requestCallback = { callback(list) } }
                }
                // A 401 is reported as a wrong password rather than as a network error.
                res.code() == 401 -> {
                    requestCallback = {
                        contextRef.get()?.alert(R.string.incorrect_password_message, R.string.incorrect_password_title) {
                            okButton{}
                        }?.show()
                    }
                    Logger.i("Generate pins failed, Incorrect credentials.")
                }
                else -> {
                    requestCallback = {
                        contextRef.get()?.alert(R.string.unable_to_connect, R.string.network_error_title) {
                            okButton {  }
                        }?.show()
                    }
                    Logger.e("Generate pins failed.")
                }
            }
        } catch (e: Exception) {
            // Any exception from the request, the body read or the parsing ends here, with the
            // same alert as a non-401 failure.
            requestCallback = {
                contextRef.get()?.alert(R.string.unable_to_connect, R.string.network_error_title) {
                    okButton {  }
                }?.show()
            }
            Logger.e("Load task failed.")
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
        requestCallback.invoke()
    }
}
