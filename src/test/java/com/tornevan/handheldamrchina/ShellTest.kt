/*
 * Drives the navigation drawer, the help and contact screens and the network settings through
 * Robolectric-built activities, with the server from the base class. Each test checks which
 * fragment is showing, what the toolbar says and what the server's files hold. Small extension
 * helpers pick a drawer item, press back or find views, then call idle() so the next assertion
 * sees the result. The tests start from states that base-class helpers build (a PIN session, a
 * projects screen or a worker login). They read the server's side through serverFile and props.
 */
package com.tornevan.handheldamrchina

import android.app.AlertDialog
import android.net.NetworkCapabilities
import android.support.design.widget.NavigationView
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.ui.AboutViewFragment
import com.tornevan.handheldamrchina.ui.ContactUsViewFragment
import com.tornevan.handheldamrchina.ui.FAQViewFragment
import com.tornevan.handheldamrchina.ui.HelpViewFragment
import com.tornevan.handheldamrchina.ui.LegalAgreementFragment
import com.tornevan.handheldamrchina.ui.ProjectFragment
import com.tornevan.handheldamrchina.ui.SettingsFragment
import com.tornevan.handheldamrchina.ui.WorkerLoginFragment
import com.tornevan.handheldamrchina.ui.promptviews.InstructionPromptView
import com.tornevan.handheldamrchina.utilities.DeviceUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class ShellTest : AppTestBase() {
    /**
     * Fires a drawer menu item by its id, as a tap would, with flags 0. Idling afterwards lets the
     * screen change it triggers happen before the caller checks anything.
     */
    private fun MainActivity.pick(item: Int) {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
    }

    /**
     * Presses back and idles, so the popped screen or the finishing activity is in place for the
     * next check.
     */
    private fun AppCompatActivity.back() {
        onBackPressed()
        idle()
    }

    /** The help screen's rows (FAQ, Contact Us) once laid out. */
    private fun AppCompatActivity.helpRow(position: Int): View {
        // A ListView's getChildAt only covers children that are laid out, so both rows must exist
        // before either is read.
        waitFor { findViewById<ListView>(R.id.helpFeedbackList)?.childCount == 2 }
        return findViewById<ListView>(R.id.helpFeedbackList).getChildAt(position)
    }

    /**
     * Flattens the view tree depth-first, parent before its children. For a toolbar holding one
     * button it yields the toolbar, then the button. This lets views be found by type and text
     * instead of by id.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The contact form's Send button, which it puts on the toolbar. */
    private fun AppCompatActivity.sendButton() = views(window.decorView).first { it is Button && it.text == "Send" }

    /**
     * For a PIN user, help, settings and home each open their screen, and back returns to the
     * prompt with its toolbar title restored. After that, abandoning deletes the server's uploads
     * and opens projects, and close finishes the activity.
     */
    @Test
    fun drawerItems() {
        val main = pinSession()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        assertFalse(menu.findItem(R.id.menu_back_tasks).isVisible) // a PIN user has no task to go back to
        // Kept so each round trip can check that back restores the prompt's title.
        val title = main.toolbarTitle()

        for ((item, screen) in listOf(R.id.menu_help_feedback to HelpViewFragment::class.java,
                R.id.menu_item_settings to SettingsFragment::class.java, R.id.menu_item_home to ProjectFragment::class.java)) {
            main.pick(item)
            assertEquals(screen, main.screen()!!.javaClass)
            // Home also raises an alert for a PIN user, which is dismissed before back is pressed.
            if (item == R.id.menu_item_home) {
                waitFor { alertShown() != null } // a PIN user has no worker login for the projects
                clickAlert(AlertDialog.BUTTON_POSITIVE)
            }
            main.back()
            assertTrue(main.screen() is InstructionPromptView)
            assertEquals(title, main.toolbarTitle())
        }

        // Abandon: the server drops what was uploaded, and the projects list opens.
        main.findViewById<View>(R.id.btn_next).performClick()
        // Waits until the prompt's upload has reached the server, so the abandon below has one
        // entry to remove.
        waitFor { serverFile("pins/100001/uploads").list()?.size == 1 }
        main.pick(R.id.menu_abandon_session)
        assertEquals("Abandon session", alertShown()!!.first)
        clickAlert(AlertDialog.BUTTON_POSITIVE)
        waitFor { main.screen() is ProjectFragment }
        // The uploads folder itself is gone, not just emptied.
        assertFalse(serverFile("pins/100001/uploads").exists())

        main.pick(R.id.menu_item_close)
        // Close finishes the activity instead of moving to another screen.
        assertTrue(main.isFinishing)
    }

    /**
     * A worker who picked a task can go home to projects and come back. The drawer then offers the
     * way back to the tasks, which a PIN user does not see. Picking another task there restarts
     * the session in this activity.
     */
    @Test
    fun workerDrawerGoesHomeAndBackToTasks() {
        val login = projectsScreen()
        tap(login, R.id.list, 2, "Static")
        tap(login, R.id.task_list, 2, "Static task 1")
        // Choosing a task finishes the login activity. MainActivity is built from the intent it
        // started, read from its shadow.
        waitFor { login.isFinishing }
        val main = startMain(shadowOf(login).nextStartedActivity)
        main.pick(R.id.menu_item_home)
        assertEquals(listOf("Dynamic", "Static"), rows(main, R.id.list, 2).map { it.text.toString() })
        main.back()
        assertTrue(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menu_back_tasks).isVisible)
        main.pick(R.id.menu_back_tasks)
        assertEquals("Tasks", main.toolbarTitle())
        // Another task starts its session in the same activity.
        tap(main, R.id.task_list, 2, "Static task 2")
        waitFor { main.screen() is InstructionPromptView }
        // Both the stored User and the activity's session must carry the new task's PIN. Checking
        // only one would miss a session left on the old task.
        assertEquals(listOf("300002", "300002"), listOf(User.pin, main.session.pin))
    }

    /**
     * From a PIN session, opens FAQ, then the contact form. The form comes filled with the
     * session's PIN, project and email, with PIN and project locked. Sending it stores a record
     * with those values, the start of the session log and the app's build version.
     */
    @Test
    fun helpFaqAndFeedbackWithLog() {
        val main = pinSession()
        main.pick(R.id.menu_help_feedback)
        main.helpRow(0).performClick()
        waitFor { main.screen() is FAQViewFragment }
        assertEquals("FAQ", main.toolbarTitle())
        // Back from FAQ returns to help. helpRow waits for its rows again before the second is
        // clicked.
        main.back()
        main.helpRow(1).performClick()
        waitFor { main.screen() is ContactUsViewFragment }
        val pin = main.findViewById<EditText>(R.id.contactUsPin)
        val project = main.findViewById<EditText>(R.id.contactUsProjectID)
        assertEquals(listOf("100001", "1001", "tester@example.com"), listOf(pin, project, main.findViewById<EditText>(R.id.contactUsEmail)).map { it.text.toString() })
        // Fails if either field is still editable.
        assertFalse(pin.isEnabled || project.isEnabled)
        main.findViewById<EditText>(R.id.contactUsName).setText("Tess")
        main.findViewById<EditText>(R.id.contactUsFeedback).setText("The second prompt is hard to read.")
        main.sendButton().performClick()
        waitFor { alertShown()?.first == "Feedback sent" }
        // Once sent, the form has closed and help is showing again.
        assertTrue(main.screen() is HelpViewFragment)

        // The server's first feedback record, read as properties.
        val sent = props(serverFile("feedback/1.properties"))
        assertEquals(listOf("Tess", "tester@example.com", "The second prompt is hard to read.", "100001", "1001"),
                listOf("name", "email", "content", "pin", "projectID").map { sent[it] })
        assertTrue(File(Logger.logPath!!).readText().startsWith(sent["log"] as String)) // the session's log as uploaded so far
        assertEquals(DeviceUtilities.getAppBuildVersion(context), sent["app_version"])
    }

    /**
     * With only cellular data and mobile data disallowed, a worker login stops at a No Wi-Fi alert
     * and the server issues no token. The alert's button leads to settings. Turning the switch on
     * allows mobile data. After About and two backs, the same login goes through and issues
     * exactly one token.
     */
    @Test
    fun noWifiDialogLeadsToSettingsWithMobileDataAndAbout() {
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        User.disallowMobileData()
        val activity = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()
        workerLogin(activity)
        waitFor { alertShown() != null }
        assertEquals("No Wi-Fi", alertShown()!!.first)
        assertFalse(serverFile("tokens").exists())
        clickAlert(AlertDialog.BUTTON_POSITIVE)
        waitFor { activity.screen() is SettingsFragment }

        val switch = activity.findViewById<Switch>(R.id.mobileDataSwitch)
        assertFalse(switch.isChecked)
        // The click toggles the switch, and User's setting changes at once.
        switch.performClick()
        assertTrue(User.isMobileDataAllowed())
        activity.findViewById<View>(R.id.settingsAboutBtn).performClick()
        waitFor { activity.screen() is AboutViewFragment }
        assertEquals("Version " + DeviceUtilities.getAppBuildVersion(context), activity.findViewById<TextView>(R.id.aboutVersion).text.toString())
        activity.back()
        // Looked up again after returning from About: the settings screen must show the stored
        // value.
        assertTrue(activity.findViewById<Switch>(R.id.mobileDataSwitch).isChecked)
        activity.back()

        // Mobile data allowed: the login goes through.
        assertTrue(activity.screen() is WorkerLoginFragment)
        workerLogin(activity)
        waitFor { activity.screen() is LegalAgreementFragment }
        assertEquals(1, serverFile("tokens").list()!!.size)
    }

    /**
     * Starts from the login screen's help and checks the form's validation titles. A blank name, a
     * blank email or feedback of only a space gives Missing information. An email with no dot
     * after the @ gives Invalid email. A project without a PIN, or a PIN without a project, gives
     * Feedback error.
     */
    @Test
    fun contactFormChecks() {
        val activity = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.worker_help).performClick()
        activity.helpRow(1).performClick()
        waitFor { activity.screen() is ContactUsViewFragment }
        // Fills all five fields, presses Send, then returns the alert's title after dismissing it,
        // so each call starts with no alert open.
        fun send(name: String, email: String, projectId: String, pin: String, feedback: String): String {
            listOf(R.id.contactUsName to name, R.id.contactUsEmail to email, R.id.contactUsProjectID to projectId,
                    R.id.contactUsPin to pin, R.id.contactUsFeedback to feedback).forEach { activity.findViewById<EditText>(it.first).setText(it.second) }
            activity.sendButton().performClick()
            waitFor { alertShown() != null }
            return alertShown()!!.first.also { clickAlert(AlertDialog.BUTTON_POSITIVE) }
        }
        assertEquals("Missing information", send("", "a@example.com", "", "", "Hello"))
        assertEquals("Missing information", send("Ann", "", "", "", "Hello"))
        assertEquals("Missing information", send("Ann", "a@example.com", "", "", " "))
        assertEquals("Invalid email", send("Ann", "a@example", "", "", "Hello"))
        assertEquals("Feedback error", send("Ann", "a@example.com", "1001", "", "Hello"))
        assertEquals("Feedback error", send("Ann", "a@example.com", "", "100001", "Hello"))
        // No feedback folder at all: each rejected form stopped before any post.
        assertFalse(serverFile("feedback").exists())

        // Neither project nor PIN: the general feedback address, without a log.
        assertEquals("Feedback sent", send("Ann", "a@example.com", "", "", "Hello"))
        val sent = props(serverFile("feedback/1.properties"))
        // Without a PIN the record carries no pin key, and its log is N/A.
        assertNull(sent["pin"])
        assertEquals(listOf("Ann", "Hello", "N/A"), listOf(sent["name"], sent["content"], sent["log"]))
    }
}
