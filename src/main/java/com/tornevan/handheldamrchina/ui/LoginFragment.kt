/*
 * Shows the project login form, checks its three fields and posts them to a session endpoint built
 * from the pin. onCreateView binds the fields and wires up the submit button, the keyboard
 * Done/Enter key and two links to other screens. submit hides the keyboard, runs validate and
 * starts a LoginTask. On success, its callback clears stored credentials and swaps in the legal
 * agreement screen. The cached task id is cleared each time the view is created.
 */
package com.tornevan.handheldamrchina.ui

import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.text.InputType
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.utilities.DeviceUtilities

class LoginFragment: Fragment() {

    private lateinit var email: EditText
    private lateinit var projectId: EditText
    private lateinit var pin: EditText
    private lateinit var submit: AppCompatButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_login, container, false) as ViewGroup

        email = v.findViewById(R.id.email)
        projectId = v.findViewById(R.id.project_id)
        pin = v.findViewById(R.id.pin)
        submit = v.findViewById(R.id.submit)
        submit.setOnClickListener { submit() }

        // Remove cached task id
        User.removeTaskId()

        // Changes only the keyboard content type and leaves any display transformation set by the
        // layout in place.
        pin.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // Either the IME Done action or a hardware Enter key acts as a tap on submit. Returning
        // true consumes the event, and false lets default handling run.
        pin.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                submit.performClick()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // Both links add to the back stack, so Back returns to this form.
        v.findViewById<TextView>(R.id.go_to_worker_login_layout).setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.view_container, WorkerLoginFragment())
                ?.addToBackStack(null)
                ?.commit()
        }

        v.findViewById<TextView>(R.id.help).setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.view_container, HelpViewFragment())
                ?.addToBackStack(null)
                ?.commit()
        }

        return v
    }

    private fun submit() {
        DeviceUtilities.hideSoftKeyboard(activity)

        if (!validate()) { return }

        val email = email.text.toString()
        val projectIdText = projectId.text.toString()
        val pin = pin.text.toString()

        // Nothing is sent when the fragment has no context, and activity!! assumes it is still
        // attached.
        context?.let {
            val url = "https://collect.example/amr/v6/pins/" + pin + "/sessions"
            // On success the server-provided session details open the legal agreement screen
            val httpTask = LoginTask(activity!!, url, listOf(
                Pair("projectID", projectIdText),
                Pair("email", email)), listOf(
                Pair("app_version", DeviceUtilities.getAppBuildVersion(it)),
                Pair("os", "android"))) { pin, projectId, projectNum, projectName, scriptUrl, language, bluetooth ->

                User.removeToken()
                // Credentials from an earlier session are cleared before the new project's screen
                // opens.
                User.removeCnToken()
                User.removeWorkerId()
                User.projectType = ""

                val fragment = LegalAgreementFragment.newInstance(email,
                    pin,
                    projectId,
                    projectNum,
                    projectName,
                    scriptUrl,
                    language = language,
                    bluetooth = bluetooth)

                // Unlike the two links above, this replace is not added to the back stack.
                activity?.supportFragmentManager
                    ?.beginTransaction()
                    ?.setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right)
                    ?.replace(R.id.view_container, fragment)
                    ?.commit()
            }
            // The thread pool executor keeps this task from queuing behind other AsyncTasks on the
            // default serial executor.
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Checks email, project id and pin for blank input in that order, then checks the email
     * format. The first failure sets an error on that field, focuses it and returns false.
     * Whitespace-only input counts as blank, but submit sends the values untrimmed.
     */
    private fun validate(): Boolean {
        // Email
        var emailText = email.text.toString()

        if (emailText.trim().isEmpty()) {
            email.error = context?.getString(R.string.input_empty)
            email.requestFocus()
            return false
        }

        // ProjectId
        var projectIdText = projectId.text.toString()

        if (projectIdText.trim().isEmpty()) {
            projectId.error = context?.getString(R.string.input_empty)
            projectId.requestFocus()
            return false
        }

        // Pin
        var pinText = pin.text.toString()

        if (pinText.trim().isEmpty()) {
            pin.error = context?.getString(R.string.input_empty)
            pin.requestFocus()
            return false
        }

        // An address with surrounding spaces passes the blank check but fails here, because
        // matches requires the whole string to fit the pattern.
        if (!Patterns.EMAIL_ADDRESS.matcher(email.text.toString()).matches()) {
            email.error = context?.getString(R.string.feedback_email_format_error)
            email.requestFocus()
            return false
        }

        return true
    }
}
