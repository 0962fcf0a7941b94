/*
 * Worker login screen that checks an email and password and sends them to the login endpoint in
 * the background. Each time the view is built, the stored worker and task ids are cleared. A
 * successful request hands the returned worker id to LegalAgreementFragment. The PIN login and
 * help links push their screens onto the back stack, so Back returns to this screen.
 */
package com.tornevan.handheldamrchina.ui

import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.utilities.DeviceUtilities

class WorkerLoginFragment : Fragment() {

    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var submit: AppCompatButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_worker_login, container, false) as ViewGroup
        email = v.findViewById(R.id.worker_email)
        password = v.findViewById(R.id.password)
        submit = v.findViewById(R.id.worker_login_submit)
        submit.setOnClickListener { submit() }
        // This clears the ids on every view creation, which includes returning from the PIN or
        // help screen.
        User.removeWorkerId()
        User.removeTaskId()
        val pinLoginView = v.findViewById<TextView>(R.id.go_to_pin_login_layout)
        pinLoginView.setOnClickListener {
            // addToBackStack lets Back return to this login screen.
            activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, LoginFragment())?.addToBackStack(null)?.commit()
        }

        val helpTextView = v.findViewById<TextView>(R.id.worker_help)
        helpTextView.setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, HelpViewFragment())?.addToBackStack(null)?.commit()
        }

        return v
    }

    private fun submit() {
        // The keyboard is hidden even when validation then fails.
        DeviceUtilities.hideSoftKeyboard(activity)
        if (!validate()) {
            return
        }

        val email = this.email.text.toString()
        val password = this.password.text.toString()

        // Both tokens are emptied before a new request, so values from an earlier session are
        // overwritten.
        User.storeToken("")
        User.storeCnToken("")

        val context = context
        // If the fragment has no context, nothing is sent.
        if (context != null) {
            val headers = listOf(Pair("app_version", DeviceUtilities.getAppBuildVersion(context)), Pair("os", "android"))
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting in the serial queue. The lambda receives the worker id that WorkerLoginTask
            // produces.
            WorkerLoginTask(activity!!, "https://collect.example/amr/v6/login", listOf(Pair("password", password), Pair("email", email)), headers) { workerId ->
                User.storeEmail(email)
                val frag = LegalAgreementFragment.newInstance(email, workerId = workerId)
                // The replace is not added to the back stack, so Back does not return to this
                // form.
                activity?.supportFragmentManager?.beginTransaction()?.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        ?.replace(R.id.view_container, frag)?.commit()
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

    }

    private fun validate(): Boolean {
        if (email.text.trim().isEmpty()) {
            email.error = context?.getString(R.string.input_empty)
            email.requestFocus()
            return false
        }
        if (password.text.trim().isEmpty()) {
            password.error = context?.getString(R.string.input_empty)
            password.requestFocus()
            return false
        }

        val emailPattern = Patterns.EMAIL_ADDRESS
        if (!emailPattern.matcher(email.text.toString()).matches()) {
            email.error = context?.getString(R.string.feedback_email_format_error)
            email.requestFocus()
            return false
        }
        return true

    }
}
