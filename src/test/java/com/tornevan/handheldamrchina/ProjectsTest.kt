/*
 * Works the projects screen against the stub server: choosing a dynamic project or a static
 * project's task, leaving while a request runs, logging out, requests without a token, and the
 * mobile-data setting. Tapping a dynamic project makes a new PIN on the server at once, whereas a
 * static project first lists its tasks and makes the PIN when one of them is tapped. Either way
 * the activity finishes after the script is downloaded and starts MainActivity, while User holds
 * the PIN, the project and the script path. The tests read User and the server's pins folder to
 * see what was made.
 */
package com.tornevan.handheldamrchina

import android.app.AlertDialog
import android.app.ProgressDialog
import android.net.NetworkCapabilities
import android.support.v7.widget.RecyclerView
import android.view.View
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.ui.ProjectFragment
import com.tornevan.handheldamrchina.ui.SettingsFragment
import com.tornevan.handheldamrchina.ui.TaskFragment
import com.tornevan.handheldamrchina.ui.WorkerLoginFragment
import com.tornevan.handheldamrchina.ui.promptviews.InstructionPromptView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ProjectsTest : AppTestBase() {
    @Test
    fun dynamicProjectMakesSessionAndDownloadsScript() {
        val activity = projectsScreen()
        // rows waits for the list's two rows, which come in this order.
        assertEquals(listOf("Dynamic", "Static"), rows(activity, R.id.list, 2).map { it.text.toString() })
        tap(activity, R.id.list, 2, "Dynamic")
        // The activity finishes once the session is made; the intent it started is then read from
        // the shadow.
        waitFor { activity.isFinishing }
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The server made a new PIN of project 2001 for the worker; the app logged in with it.
        val pin = User.pin!!
        assertEquals("demo.worker@example.com", props(serverFile("pins/$pin.properties"))["worker"])
        assertEquals(listOf("2001", "Dynamic", "dynamic"), listOf(User.projectId, User.projectName, User.projectType))
        // The downloaded script is kept under User.resourcePath as Scripts/prompts.xml.
        assertTrue(File(User.resourcePath, "Scripts/prompts.xml").isFile)
        // Nothing is done yet, so the title starts at 0 out of 3.
        assertEquals("0 / 3", startMain(main).toolbarTitle())
    }

    @Test
    fun taskMakesSessionDownloadsScriptAndStarts() {
        val activity = projectsScreen()
        tap(activity, R.id.list, 2, "Static")
        waitFor { activity.screen() is TaskFragment }
        assertEquals(listOf("Static task 1", "Static task 2"), rows(activity, R.id.task_list, 2).map { it.text.toString() })
        tap(activity, R.id.task_list, 2, "Static task 1")
        waitFor { activity.isFinishing }
        // The task's PIN, its project id and the task id.
        assertEquals(listOf("300001", "3001", "300001"), listOf(User.pin, User.projectId, User.taskId))
        // This PIN's record holds the worker under the key email, whereas the dynamic project's
        // record uses the key worker.
        assertEquals("demo.worker@example.com", props(serverFile("pins/300001.properties"))["email"])
        val main = startMain(shadowOf(activity).nextStartedActivity)
        assertTrue(main.screen() is InstructionPromptView)
        // Only the 0 before the slash is checked.
        assertTrue(main.toolbarTitle()!!.startsWith("0 / "))
    }

    @Test
    fun leavingWhileASessionIsMadeOrItsScriptDownloadsStartsNothing() {
        // The screen closes while the session of the dynamic project is made: nothing is shown or started on it.
        var activity = projectsScreen()
        rows(activity, R.id.list, 2)
        // The number of files in pins before the tap; a larger count later shows that the server
        // made the PIN after the screen had closed.
        val pins = serverFile("pins").list()!!.size
        tap(activity, R.id.list, 2, "Dynamic")
        activity.finish()
        waitFor { serverFile("pins").list()!!.size > pins }
        // The looper then runs about a second longer, 50 turns of 20 ms, so that a late callback
        // would have time to show a dialog or start an activity.
        repeat(50) { idle(); Thread.sleep(20) }
        assertFalse((ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing == true)
        assertNull(shadowOf(activity).nextStartedActivity)

        // The user goes back from the tasks (the toolbar's arrow) while a task's script downloads.
        activity = projectsScreen()
        // A TaskFragment is put in place by hand and its downloadScript called directly, then
        // replaced by the projects list before the download ends.
        val tasks = TaskFragment.newInstance(1, "3001")
        activity.supportFragmentManager.beginTransaction().replace(R.id.view_container, tasks).commitNow()
        tasks.downloadScript("300001", "3001", "1", "Static", "https://collect.example/amr/v6/pins/300001/script",
                "demo.worker@example.com", "en-US", "false")
        activity.supportFragmentManager.beginTransaction().replace(R.id.view_container, ProjectFragment()).commitNow()
        // User.pin being set shows that the download ran to its end, and the checks after it show
        // that the activity neither finished nor started MainActivity.
        waitFor { User.pin == "300001" }
        assertTrue(activity.screen() is ProjectFragment && !activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun logoutAndRequestsWithoutLogin() {
        val activity = projectsScreen()
        rows(activity, R.id.list, 2)
        activity.findViewById<View>(R.id.projects_logout).performClick()
        waitFor { activity.screen() is WorkerLoginFragment }
        // Logout leaves the worker id as an empty string.
        assertEquals("", User.workerId)

        // Without a login token the server refuses the projects and the tasks.
        User.storeToken("")
        // Each screen is shown in turn: its request is refused, the alert reports a wrong email or
        // password, and after the alert is dismissed its list stays empty.
        for (screen in listOf(ProjectFragment.newInstance(1), TaskFragment.newInstance(1, "3001"))) {
            activity.supportFragmentManager.beginTransaction().replace(R.id.view_container, screen).commit()
            waitFor { alertShown() != null }
            assertEquals("Incorrect password" to "The email or password is incorrect.", alertShown())
            clickAlert(AlertDialog.BUTTON_POSITIVE)
            assertEquals(0, activity.findViewById<RecyclerView>(if (screen is TaskFragment) R.id.task_list else R.id.list).adapter!!.itemCount)
        }
    }

    @Test
    fun mobileDataSettingDecidesWhetherRequestsRun() {
        val activity = projectsScreen()
        rows(activity, R.id.list, 2)
        // The network is made cellular and mobile data is forbidden, so requests are refused.
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        User.disallowMobileData()

        // Session of a dynamic project: refused on mobile data, no PIN made.
        val pins = serverFile("pins").list()!!.size
        tap(activity, R.id.list, 2, "Dynamic")
        waitFor { alertShown() != null }
        assertEquals("No Wi-Fi", alertShown()!!.first)
        // The negative button only dismisses the alert, and the unchanged count of pins shows that
        // no session was made.
        clickAlert(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(pins, serverFile("pins").list()!!.size)

        // Tasks list: refused; Settings leads to the switch.
        tap(activity, R.id.list, 2, "Static")
        waitFor { alertShown() != null }
        assertEquals("No Wi-Fi", alertShown()!!.first)
        // The positive button opens Settings.
        clickAlert(AlertDialog.BUTTON_POSITIVE)
        waitFor { activity.screen() is SettingsFragment }
        // One click of the switch allows mobile data.
        activity.findViewById<View>(R.id.mobileDataSwitch).performClick()
        assertTrue(User.isMobileDataAllowed())

        // Allowed: the tasks and the task's session go over mobile data.
        activity.supportFragmentManager.popBackStack()
        waitFor { activity.screen() is TaskFragment }
        tap(activity, R.id.task_list, 2, "Static task 2")
        waitFor { activity.isFinishing }
        assertEquals("300002", User.pin)
        assertFalse(User.isMobileDataAllowed()) // a new login starts with mobile data off
    }
}
