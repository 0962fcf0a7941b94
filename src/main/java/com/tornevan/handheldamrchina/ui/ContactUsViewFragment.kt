/*
 * Shows a feedback form, adds a send button to a toolbar, and posts the form's contents to a
 * feedback server. newInstance stores project ID, PIN and email as arguments, and onCreateView
 * uses them to pre-fill and lock those fields. The toolbar is taken from the host activity if it
 * has one; otherwise one is created and placed at the top of this layout. submit checks the input
 * in a fixed order, runs the network request on a background thread, and shows the outcome in
 * dialogs on the UI thread.
 */
package com.tornevan.handheldamrchina.ui

import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.utilities.DeviceUtilities
import com.tornevan.handheldamrchina.utilities.readContent

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.uiThread

/**
 * ContactUsViewFragment has a toolbar containing a title and a confirm button, along with associated input forms for the contact us page.
 */
class ContactUsViewFragment : Fragment() {
    companion object {
        /**
         * For initial creation of contact us fragment. The email parameter is used to pre-fill the email field.
         *
         * @param projectId the ID of the current project for use with the feedback server
         * @param pin the user's PIN for use with the feedback server
         * @param email the user's email to pre-fill in the email field, if available
         * @return a new ContactUsViewFragment
         */
        fun newInstance(projectId: String?, pin: String?, email: String?): ContactUsViewFragment {
            val fragment = ContactUsViewFragment()
            if (projectId != null && pin != null) {
                val bundle = Bundle().apply {
                    putString("projectId", projectId)
                    putString("pin", pin)
                    putString("email", email)
                }
                fragment.arguments = bundle
            }
            return fragment
        }
    }

    /**
     * These lateinit fields are assigned in onCreateView and setupToolbar, so reading them before
     * the view is created throws.
     */
    private lateinit var nameField: EditText
    private lateinit var emailField: EditText
    private lateinit var pinField: EditText
    private lateinit var projectIdField: EditText
    private lateinit var feedbackField: EditText
    /**
     * Created in setupToolbar, read by submit, and removed from its parent in onDestroyView.
     */
    private lateinit var submitBtn: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Resize mode makes the window shrink above the soft keyboard, so the lower fields are not
        // covered.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val root = inflater.inflate(R.layout.contact_us, container, false) as ViewGroup
        // Runs before the fields are looked up, and is the only place that assigns submitBtn.
        setupToolbar(root.findViewById(R.id.contact_us_layout))

        nameField = root.findViewById(R.id.contactUsName)

        emailField = root.findViewById(R.id.contactUsEmail)

        pinField = root.findViewById(R.id.contactUsPin)

        projectIdField = root.findViewById(R.id.contactUsProjectID)

        feedbackField = root.findViewById(R.id.contactUsFeedback)

        // This block runs only when newInstance received both a project ID and a PIN. Those two
        // fields are disabled so the user cannot change the values the server URL is built from. A
        // missing email shows as an empty field.
        arguments?.run {
            emailField.setText(getString("email"))
            projectIdField.setText(getString("projectId"))
            pinField.setText(getString("pin"))
            projectIdField.isEnabled = false
            pinField.isEnabled = false

            val projectIdFieldLayout = root.findViewById<TextInputLayout>(R.id.contactUsProjectIDLayout)
            val pinFieldLayout = root.findViewById<TextInputLayout>(R.id.contactUsPinFieldLayout)

            // The hints are replaced only in this pre-filled case.
            projectIdFieldLayout.hint = activity!!.getString(R.string.project_number)
            pinFieldLayout.hint = activity!!.getString(R.string.pin)
        }

        return root
    }

    private fun setupToolbar(root: LinearLayout) {
        // An existing activity toolbar is reused. Otherwise a new one is inserted at index 0 so it
        // sits above the form.
        var toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar == null) {
            toolbar = Toolbar(context)
            toolbar.apply {
                layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                setBackgroundColor(this@ContactUsViewFragment.resources.getColor(R.color.colorPrimary))
                setTitleTextColor(this@ContactUsViewFragment.resources.getColor(R.color.whiteOpaque))
                setVisibility(View.VISIBLE)
                root.addView(this,0)
            }
        }
        // Both paths get the same title and back arrow. The arrow pops the fragment back stack
        // instead of finishing the activity.
        toolbar.run {
            setTitle(R.string.menu_contact_us)
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            setNavigationOnClickListener {
                activity?.supportFragmentManager?.run { popBackStack() }
            }

            // Wrap-content width with END gravity puts the button at the trailing edge of the
            // toolbar, after the title.
            val params = Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.MATCH_PARENT).apply { gravity = Gravity.END }
            submitBtn = Button(this@ContactUsViewFragment.context).also {
                it.run {
                    layoutParams = params
                    setBackgroundColor(Color.TRANSPARENT)
                    setText(R.string.send)
                    setTextColor(this@ContactUsViewFragment.resources.getColor(R.color.whiteOpaque))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP,16F)
                    setOnClickListener { submit() }
                }
            }
            addView(submitBtn)
        }
    }

    /**
     * Checks run in order: required name, email and feedback; then email format; then PIN and
     * project ID pairing. The first check that fails shows an alert and nothing is sent. Only the
     * else branch contacts the server.
     */
    fun submit() {
        // The button is enabled again at the end of this method in every branch. While a request
        // runs, the non-cancelable progress dialog blocks input instead.
        submitBtn.isEnabled = false
        val name = nameField.text.toString().trim()
        val email = emailField.text.toString().trim()
        val pin = pinField.text.toString().trim()
        val projectID = projectIdField.text.toString().trim()
        val feedback = feedbackField.text.toString().trim()
        when {
            name.isEmpty() || email.isEmpty() || feedback.isEmpty() -> context?.run {
                alert(R.string.feedback_missing_info, R.string.missing_information) {
                    positiveButton(android.R.string.ok) { }
                }.show()
            }

            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> context?.run {
                alert(R.string.feedback_email_format_error, R.string.invalid_email) {
                    positiveButton(android.R.string.ok) { }
                }.show()
            }

            // PIN and project ID must be both filled or both empty. Project ID "42" with an empty
            // PIN is rejected. Both empty passes and is sent to the general endpoint chosen by
            // getUrl.
            projectID.isEmpty() != pin.isEmpty() -> context?.run {
                alert(R.string.no_pin_or_id_message, R.string.feedback_error) {
                    positiveButton(android.R.string.ok) { }
                }.show()
            }

            else -> context?.run {
                // Not cancelable by back press or an outside touch, so it stays until one of the
                // result branches dismisses it.
                val progressDialog = indeterminateProgressDialog("Submitting feedback...").apply {
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    show()
                }

                // Building the URL, reading the log file and the POST all run off the main thread.
                // Each uiThread block switches back for dialogs and navigation.
                this@ContactUsViewFragment.doAsync {
                    try {
                        val url = getUrl(pin, projectID)
                        // Attaches the contents of the app's log file when Logger has a path, and
                        // the text "N/A" otherwise.
                        val log: String = Logger.logPath?.let { readContent(it) } ?: "N/A"
                        val formFields = arrayListOf(
                                "name" to name,
                                "email" to email,
                                "log" to log,
                                "content" to feedback,
                                "os" to DeviceUtilities.getOSInfo(),
                                "app_version" to DeviceUtilities.getAppBuildVersion(this@run)
                        )
                        val response = HttpClient.post(url, null, formFields, null)
                        when {
                            // On success, the alert, the dismissal and the back navigation happen
                            // on the UI thread. The also block runs on the background thread,
                            // where it logs and closes the response.
                            response.isSuccessful -> uiThread {
                                alert(R.string.feedback_sent_success, R.string.feedback_sent) {
                                    positiveButton(android.R.string.ok) { }
                                }.show()
                                progressDialog.dismiss()
                                activity?.supportFragmentManager?.run { popBackStack() }
                            }.also {
                                Logger.i("Sent feedback from '$email'")
                                response.close()
                            }

                            else -> uiThread {
                                alert(R.string.feedback_sent_fail, R.string.server_error) {
                                    positiveButton(android.R.string.ok) { }
                                }.show()
                                progressDialog.dismiss()
                            }.also {
                                // On a server error, the response body is written to the log so
                                // the failure reason is kept.
                                Logger.e("Unable to send feedback from '$email'")
                                Logger.e(response.body()?.string())
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception, including one from getUrl, the log read or the POST, ends
                        // with the same failure dialog as a server error.
                        uiThread {
                            alert(R.string.feedback_sent_fail, R.string.server_error) {
                                positiveButton(android.R.string.ok) { }
                            }.show()
                            progressDialog.dismiss()
                        }
                        Logger.e("Unable to send feedback from '$email'")
                        Logger.e(e)
                    }
                }
            }
        }
        submitBtn.isEnabled = true
    }

    /**
     * Returns the general feedback endpoint if either value is empty. Otherwise the PIN goes in
     * the path and the project ID in the query; for example, pin "1234" and projectId "42" give
     * the pins/1234/feedback path with projectID=42.
     */
    internal fun getUrl(pin: String, projectId: String) = when {
        pin.isEmpty() || projectId.isEmpty() -> {
            "https://feedback-server.example/amr/v6/feedback"
        }
        else -> {
            "https://feedback-server.example/amr/v6/pins/$pin/feedback?projectID=$projectId"
        }
    }

    /**
     * Removes the send button from its parent toolbar, so an activity toolbar that outlives this
     * view does not keep it. Then hides the soft keyboard.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (submitBtn.getParent() as ViewGroup).removeView(submitBtn)
        DeviceUtilities.hideSoftKeyboard(activity)
    }
}
