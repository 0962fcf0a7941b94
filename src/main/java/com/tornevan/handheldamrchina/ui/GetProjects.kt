/*
 * Loads the project list over HTTP on a background thread while a non-cancelable progress dialog
 * is shown. doInBackground never touches the UI itself: each outcome stores a closure in
 * requestCallback, and onPostExecute dismisses the dialog and then runs that closure on the main
 * thread. The activity is held through a weak reference, so the task does not keep it alive.
 */
package com.tornevan.handheldamrchina.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.AsyncTask
import android.support.v4.app.FragmentActivity
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.httprequests.Project
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.utilities.DeviceUtilities
import com.google.gson.Gson
import java.lang.ref.WeakReference
import org.jetbrains.anko.alert

/**
 * callback is invoked only when the response is successful and its body parses, and it runs on the
 * main thread from onPostExecute.
 */
class GetProjects(context: FragmentActivity, private val url: String, private val callback: (List<Project>) -> Unit) : AsyncTask<Void, Int, Void>() {
    private val contextRef = WeakReference(context)
    /**
     * Every path through doInBackground assigns this before returning, so onPostExecute can call
     * it without a check.
     */
    private lateinit var requestCallback: () -> Unit
    private lateinit var dialog: ProgressDialog

    override fun onPreExecute() {
        super.onPreExecute()
        contextRef.get()?.let {
            dialog = ProgressDialog(it)
            dialog.setMessage(it.getString(R.string.loading_projects))
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    override fun doInBackground(vararg params: Void?): Void? {
        contextRef.get()?.let {
            val currentNetwork = DeviceUtilities.getActiveNetwork(it)
            // Mobile data not allowed: offer to open the settings instead of loading
            if (currentNetwork == DeviceUtilities.NETWORK_MOBILE_DATA && !User.isMobileDataAllowed()) {
                // The dialog is only captured here; it is built and shown later, on the main
                // thread.
                requestCallback = {
                    val builder = AlertDialog.Builder(it)
                    builder.setTitle(R.string.no_wifi_title)
                    builder.setMessage(R.string.no_wifi_message)
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.menu_settings) { di, _ ->
                        contextRef.get()?.let {
                            // The settings screen replaces view_container and is added to the back
                            // stack, so Back returns to the previous screen.
                            it.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, SettingsFragment())?.addToBackStack(null)?.commit()
                        }
                        di.dismiss()
                    }
                    builder.setNegativeButton(R.string.cancel) { di, _ ->
                        di.dismiss()
                    }
                    builder.show()
                }
                // No request is sent in this case; onPostExecute shows the mobile data dialog
                // instead.
                return null
            }
        }

        try {
            val response = HttpClient.get(url)
            // The body text is copied with peekBody before the body is closed, so it stays
            // readable afterwards. The body is closed also when the copy fails.
            val responseString = try { response.peekBody(Long.MAX_VALUE)?.string() } finally { response.body()?.close() }

            if (response.isSuccessful) {
                // The body must be a JSON array of Project; a parse failure is caught below and
                // shows the connection error alert.
                val projects = Gson().fromJson(responseString, Array<Project>::class.java).asList()
                contextRef.get().let {
                    requestCallback = { callback(projects) }
                }
            } else if (response.code() == 401) {
                requestCallback = {
                    contextRef.get()?.let {
                        it.alert(R.string.incorrect_password_message, R.string.incorrect_password_title) {
                            positiveButton(android.R.string.ok) {}
                        }.show()
                    }
                }
                Logger.i("Generate pins failed, Incorrect credentials.")
            } else {
                requestCallback = {
                    contextRef.get()?.let {
                        it.alert(R.string.unable_to_connect, R.string.network_error_title) {
                            positiveButton(android.R.string.ok) {}
                        }.show()
                    }
                }
                Logger.e("Generate pins failed.")
            }
        } catch (ex: Exception) {
            requestCallback = {
                contextRef.get()?.let {
                    it.alert(R.string.unable_to_connect, R.string.network_error_title) {
                        positiveButton(android.R.string.ok) {}
                    }.show()
                }
            }
            Logger.e("Generate pins failed.")
            Logger.e(ex)
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // A finished or destroyed activity has lost its windows: its progress dialog is not
        // dismissed, and nothing is shown on it.
        val activity = contextRef.get()
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        // The spinner is dismissed first, so the stored alert or callback is not left behind it.
        dialog.dismiss()
        requestCallback()
    }
}
