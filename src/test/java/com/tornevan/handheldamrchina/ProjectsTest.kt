package com.tornevan.handheldamrchina

import android.app.AlertDialog
import android.app.Application
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.ui.LegalAgreementFragment
import com.tornevan.handheldamrchina.ui.ProjectFragment
import com.tornevan.handheldamrchina.ui.SettingsFragment
import com.tornevan.handheldamrchina.ui.TaskFragment
import com.tornevan.handheldamrchina.ui.WorkerLoginFragment
import com.tornevan.handheldamrchina.ui.promptviews.InstructionPromptView
import com.tornevan.handheldamrchina.uploader.UploadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Properties

// Helpers shared by ProjectsTest and ShellTest.

/** User and Logger are objects that outlive a test's application; each test starts logged out. */
fun resetUser() {
    (User::class.java.getDeclaredField("sharedPrefs").apply { isAccessible = true }.get(User) as android.content.SharedPreferences).edit().clear().commit()
    Logger.sender = null
    Logger.logPath = null
}

fun AppCompatActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.view_container)

fun AppCompatActivity.toolbarTitle() = findViewById<Toolbar>(R.id.toolbar)?.title?.toString()

/** The dialog shown last, if it is an alert still showing: its title and message. */
fun alertShown(): Pair<String, String>? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it !is ProgressDialog }
        ?.let { "${shadowOf(it).title}" to "${shadowOf(it).message}" }

fun clickAlert(button: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun props(f: File) = Properties().apply { f.reader().use { load(it) } }

/** Robolectric binds no service on its own: hand MainActivity the real UploadService's binder. */
val services = mutableListOf<ServiceController<UploadService>>()

fun AppTestBase.provideUploadService() {
    val service = Robolectric.buildService(UploadService::class.java).create().also { services += it }.get()
    shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, UploadService::class.java), service.onBind(Intent()))
}

/** Starts the MainActivity that [intent] opens and waits for its first prompt. */
fun AppTestBase.startMain(intent: Intent): MainActivity {
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    provideUploadService()
    context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    waitFor { main.toolbarTitle()?.contains(" / ") == true }
    return main
}

/** Worker login through its screen and the legal agreement, which opens the projects list. */
fun AppTestBase.projectsScreen(): WorkerLoginActivity {
    val activity = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()
    activity.findViewById<EditText>(R.id.worker_email).setText("demo.worker@example.com")
    activity.findViewById<EditText>(R.id.password).setText("demo1234")
    activity.findViewById<View>(R.id.worker_login_submit).performClick()
    waitFor { activity.findViewById<View>(R.id.legal_agreement_accept) != null }
    activity.findViewById<View>(R.id.legal_agreement_accept).performClick()
    waitFor { activity.screen() is ProjectFragment && activity.screen() !is LegalAgreementFragment }
    return activity
}

fun AppTestBase.rows(activity: AppCompatActivity, list: Int, count: Int): List<TextView> {
    waitFor { activity.findViewById<RecyclerView>(list)?.childCount == count }
    val recycler = activity.findViewById<RecyclerView>(list)
    return (0 until count).map { recycler.getChildAt(it) as TextView }
}

fun AppTestBase.tap(activity: AppCompatActivity, list: Int, count: Int, name: String) =
        rows(activity, list, count).first { it.text == name }.performClick()

class ProjectsTest : AppTestBase() {
    @Before
    fun loggedOut() = resetUser()

    @After
    fun stopUploads() = services.onEach { it.destroy() }.clear()

    @Test
    fun dynamicProjectMakesSessionAndDownloadsScript() {
        val activity = projectsScreen()
        assertEquals(listOf("Dynamic", "Static"), rows(activity, R.id.list, 2).map { it.text.toString() })
        tap(activity, R.id.list, 2, "Dynamic")
        waitFor { activity.isFinishing }
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The server made a new PIN of project 2001 for the worker; the app logged in with it.
        val pin = User.pin!!
        assertEquals("demo.worker@example.com", props(serverFile("pins/$pin.properties"))["worker"])
        assertEquals(listOf("2001", "Dynamic", "dynamic"), listOf(User.projectId, User.projectName, User.projectType))
        assertTrue(File(User.resourcePath, "Scripts/prompts.xml").isFile)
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
        assertEquals(listOf("300001", "3001", "300001"), listOf(User.pin, User.projectId, User.taskId))
        assertEquals("demo.worker@example.com", props(serverFile("pins/300001.properties"))["email"])
        val main = startMain(shadowOf(activity).nextStartedActivity)
        assertTrue(main.screen() is InstructionPromptView)
        assertTrue(main.toolbarTitle()!!.startsWith("0 / "))
    }

    @Test
    fun logoutAndRequestsWithoutLogin() {
        val activity = projectsScreen()
        rows(activity, R.id.list, 2)
        activity.findViewById<View>(R.id.projects_logout).performClick()
        waitFor { activity.screen() is WorkerLoginFragment }
        assertEquals("", User.workerId)

        // Without a login token the server refuses the projects and the tasks.
        User.storeToken("")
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
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        User.disallowMobileData()

        // Session of a dynamic project: refused on mobile data, no PIN made.
        val pins = serverFile("pins").list()!!.size
        tap(activity, R.id.list, 2, "Dynamic")
        waitFor { alertShown() != null }
        assertEquals("No Wi-Fi", alertShown()!!.first)
        clickAlert(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(pins, serverFile("pins").list()!!.size)

        // Tasks list: refused; Settings leads to the switch.
        tap(activity, R.id.list, 2, "Static")
        waitFor { alertShown() != null }
        assertEquals("No Wi-Fi", alertShown()!!.first)
        clickAlert(AlertDialog.BUTTON_POSITIVE)
        waitFor { activity.screen() is SettingsFragment }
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
