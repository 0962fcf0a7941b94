package com.tornevan.handheldamrchina

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.AsyncTask
import android.os.BatteryManager
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.ui.LegalAgreementFragment
import com.tornevan.handheldamrchina.ui.LoginFragment
import com.tornevan.handheldamrchina.ui.LoginTask
import com.tornevan.handheldamrchina.ui.SettingsFragment
import com.tornevan.handheldamrchina.ui.promptviews.InstructionPromptView
import com.tornevan.handheldamrchina.uploader.UploadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

class LoginTest : AppTestBase() {
    private fun type(a: AppCompatActivity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> a.findViewById<EditText>(id).setText(text) }

    private fun fragment(a: AppCompatActivity) = a.supportFragmentManager.findFragmentById(R.id.view_container)

    /** Waits for the alert that a task shows when done and checks its title and message. */
    private fun expectAlert(title: Int, message: Int): AlertDialog {
        var d: AlertDialog? = null
        waitFor { d = ShadowAlertDialog.getLatestAlertDialog(); d.let { it != null && it !is ProgressDialog && it.isShowing } }
        assertEquals(context.getString(title), shadowOf(d).title.toString())
        assertEquals(context.getString(message), shadowOf(d).message.toString())
        return d!!
    }

    private fun pinLogin(a: LoginActivity, pin: String = "100001", project: String = "1001") {
        type(a, R.id.email to "tester@example.com", R.id.project_id to project, R.id.pin to pin)
        a.findViewById<TextView>(R.id.submit).performClick()
    }

    private fun setProperty(path: String, line: String) = serverFile(path).appendText("\n$line\n")

    @Test
    fun pinLoginDownloadsScriptAndStartsSession() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        pinLogin(login)
        waitFor { fragment(login) is LegalAgreementFragment }
        login.findViewById<TextView>(R.id.legal_agreement_accept).performClick()
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(login.isFinishing)
        assertTrue(User.isLoggedIn())
        assertEquals("100001", User.pin)
        assertEquals("Demo", User.projectName)
        assertTrue(File(User.resourcePath, "script.csv").isFile)
        // the server holds the session under the typed email
        assertTrue(serverFile("pins/100001.properties").readText().contains("email=tester@example.com"))

        // the device's battery state, and the upload service that MainActivity binds
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(context, UploadService::class.java), Robolectric.setupService(UploadService::class.java).onBind(Intent()))
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // the session's first prompt, the instruction, with its title
        waitFor { main.supportFragmentManager.findFragmentById(R.id.view_container) is InstructionPromptView }
        assertEquals("0 / 5", main.supportActionBar?.title)
    }

    @Test
    fun workerLoginStoresTokensAndShowsProjects() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.go_to_worker_login_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        type(login, R.id.worker_email to "demo.worker@example.com", R.id.password to "demo1234")
        login.findViewById<TextView>(R.id.worker_login_submit).performClick()
        waitFor { fragment(login) is LegalAgreementFragment }
        assertEquals("W100", User.workerId)
        assertEquals("demo.worker@example.com", serverFile("tokens/${User.token}").readText())
        assertTrue(User.cnToken!!.isNotEmpty())

        login.findViewById<TextView>(R.id.legal_agreement_accept).performClick()
        var list: RecyclerView? = null
        waitFor {
            list = login.findViewById(R.id.list)
            list?.let { it.measure(0, 0); it.layout(0, 0, 1000, 1000); it.childCount == 2 } == true
        }
        val names = (0 until 2).map { list!!.getChildAt(it).findViewById<TextView>(R.id.item_name).text.toString() }
        assertEquals(listOf("Dynamic", "Static"), names)
    }

    @Test
    fun pinLoginSubCodesShowTheirDialogs() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // unknown PIN, then a PIN of another project: HTTP 401
        pinLogin(login, pin = "999999")
        expectAlert(R.string.incorrect_pin_title, R.string.invalid_incorrect_pin).dismiss()
        pinLogin(login, project = "3001")
        expectAlert(R.string.incorrect_pin_title, R.string.invalid_incorrect_pin).dismiss()
        // the project asks for a newer app: Update opens the store
        setProperty("projects/1001.properties", "min_app_version=99.0")
        pinLogin(login)
        expectAlert(R.string.update_app_title, R.string.update_app_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(login).nextStartedActivity.data.toString().contains("com.tornevan.handheldamrchina"))
        // the project's script is missing
        setProperty("projects/1001.properties", "min_app_version=1.0\nscript=gone")
        pinLogin(login)
        expectAlert(R.string.invalid_script_title, R.string.invalid_script).dismiss()
        // every prompt of the PIN is uploaded
        setProperty("projects/1001.properties", "script=all_prompts")
        for (n in 1..7) serverFile("pins/100001/uploads/${n}_c$n/info.properties").apply { parentFile.mkdirs() }.writeText("uploaded=true")
        pinLogin(login)
        expectAlert(R.string.no_prompts_available_title, R.string.no_prompts_available_message).dismiss()
        // another OS than android
        LoginTask(login, "https://collect.example/amr/v6/pins/100002/sessions", listOf("projectID" to "1001", "email" to "a@b.cd"),
            listOf("app_version" to "1.0", "os" to "ios")) { _, _, _, _, _, _, _ -> }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        expectAlert(R.string.invalid_os_title, R.string.invalid_os).dismiss()
        assertTrue(fragment(login) is LoginFragment)
    }

    @Test
    fun workerLoginRefusesWrongPasswordAndInactiveWorker() {
        val login = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()
        fun submit(email: String, password: String) {
            type(login, R.id.worker_email to email, R.id.password to password)
            login.findViewById<TextView>(R.id.worker_login_submit).performClick()
        }
        submit("demo.worker@example.com", "wrong")
        expectAlert(R.string.incorrect_password_title, R.string.incorrect_password_message).dismiss()
        submit("inactive.worker@example.com", "demo1234")
        expectAlert(R.string.connect_user_inactive_title, R.string.connect_user_inactive_message).dismiss()
        assertEquals("", User.token)
        assertFalse(serverFile("tokens").exists())
    }

    @Test
    fun onMobileDataWithoutPermissionBothLoginsOfferSettings() {
        User.disallowMobileData()
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        pinLogin(login)
        expectAlert(R.string.no_wifi_title, R.string.no_wifi_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { fragment(login) is SettingsFragment }
        assertFalse(serverFile("pins/100001.properties").readText().contains("email="))

        val worker = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()
        type(worker, R.id.worker_email to "demo.worker@example.com", R.id.password to "demo1234")
        worker.findViewById<TextView>(R.id.worker_login_submit).performClick()
        expectAlert(R.string.no_wifi_title, R.string.no_wifi_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { fragment(worker) is SettingsFragment }
        assertFalse(serverFile("tokens").exists())
    }
}
