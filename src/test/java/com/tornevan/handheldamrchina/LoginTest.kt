/*
 * Checks PIN and worker logins against the test server that AppTestBase provides. A PIN login that
 * succeeds downloads the script, records the email in the server's session file and opens
 * MainActivity at the instruction. A worker login that succeeds stores its tokens and lists the
 * projects. Each refusal ends in an alert with its own title and message: unknown PIN, app too
 * old, script missing, nothing left to record, wrong OS, wrong password, inactive worker, or
 * mobile data not allowed. Between attempts, the server's answers are changed by appending
 * properties to its files.
 */
package com.tornevan.handheldamrchina

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.NetworkCapabilities
import android.os.AsyncTask
import android.widget.TextView
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.ui.LegalAgreementFragment
import com.tornevan.handheldamrchina.ui.LoginFragment
import com.tornevan.handheldamrchina.ui.LoginTask
import com.tornevan.handheldamrchina.ui.SettingsFragment
import com.tornevan.handheldamrchina.ui.promptviews.InstructionPromptView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class LoginTest : AppTestBase() {
    /** Waits for the alert that a task shows when done and checks its title and message. */
    private fun expectAlert(title: Int, message: Int): AlertDialog {
        // The login runs off the main thread, so the alert appears only after a wait; the dialog
        // is returned so the caller can press a button or dismiss it.
        waitFor { alertShown() != null }
        assertEquals(context.getString(title) to context.getString(message), alertShown())
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Newlines on both sides keep the line apart from the file's last line. The tests rely on a
     * later line for the same key taking effect, as min_app_version=1.0 does after 99.0.
     */
    private fun setProperty(path: String, line: String) = serverFile(path).appendText("\n$line\n")

    @Test
    fun pinLoginDownloadsScriptAndStartsSession() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        pinLogin(login)
        acceptAgreement(login)
        // peek waits without consuming, so nextStartedActivity below still returns the intent.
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

        // the session's first prompt, the instruction, with its title
        val main = startMain(intent)
        assertTrue(main.screen() is InstructionPromptView)
        // Nothing has been recorded yet, so the counter is 0 of 5 prompts.
        assertEquals("0 / 5", main.supportActionBar?.title)
    }

    @Test
    fun workerLoginStoresTokensAndShowsProjects() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.go_to_worker_login_layout).performClick()
        idle()
        workerLogin(login)
        waitFor { login.screen() is LegalAgreementFragment }
        assertEquals("W100", User.workerId)
        // The server stores a file named by the issued token, holding the worker's email.
        assertEquals("demo.worker@example.com", serverFile("tokens/${User.token}").readText())
        assertTrue(User.cnToken!!.isNotEmpty())

        login.findViewById<TextView>(R.id.legal_agreement_accept).performClick()
        // After accepting the agreement, the project list shows the worker's two projects.
        assertEquals(listOf("Dynamic", "Static"), rows(login, R.id.list, 2).map { it.text.toString() })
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
        // Positive on this alert is Update, which starts an activity whose data names the app's
        // package.
        expectAlert(R.string.update_app_title, R.string.update_app_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shadowOf(login).nextStartedActivity.data.toString().contains("com.tornevan.handheldamrchina"))
        // the project's script is missing
        setProperty("projects/1001.properties", "min_app_version=1.0\nscript=gone")
        pinLogin(login)
        expectAlert(R.string.invalid_script_title, R.string.invalid_script).dismiss()
        // every prompt of the PIN is uploaded
        setProperty("projects/1001.properties", "script=all_prompts")
        // Marks seven uploads as done, so the session has no prompt left to record.
        for (n in 1..7) serverFile("pins/100001/uploads/${n}_c$n/info.properties").apply { parentFile.mkdirs() }.writeText("uploaded=true")
        pinLogin(login)
        expectAlert(R.string.no_prompts_available_title, R.string.no_prompts_available_message).dismiss()
        // another OS than android
        LoginTask(login, "https://collect.example/amr/v6/pins/100002/sessions", listOf("projectID" to "1001", "email" to "a@b.cd"),
            listOf("app_version" to "1.0", "os" to "ios")) { _, _, _, _, _, _, _ -> }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        expectAlert(R.string.invalid_os_title, R.string.invalid_os).dismiss()
        assertTrue(login.screen() is LoginFragment)
    }

    @Test
    fun workerLoginRefusesWrongPasswordAndInactiveWorker() {
        val login = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()
        workerLogin(login, password = "wrong")
        expectAlert(R.string.incorrect_password_title, R.string.incorrect_password_message).dismiss()
        workerLogin(login, email = "inactive.worker@example.com")
        expectAlert(R.string.connect_user_inactive_title, R.string.connect_user_inactive_message).dismiss()
        // The refused worker logins left no token on the client and no tokens folder on the
        // server.
        assertEquals("", User.token)
        assertFalse(serverFile("tokens").exists())
    }

    @Test
    fun onMobileDataWithoutPermissionBothLoginsOfferSettings() {
        // Mobile data is not allowed while the network is cellular, so both logins stop before
        // reaching the server.
        User.disallowMobileData()
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        pinLogin(login)
        expectAlert(R.string.no_wifi_title, R.string.no_wifi_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { login.screen() is SettingsFragment }
        // No email was written, so no session was started on the server.
        assertFalse(serverFile("pins/100001.properties").readText().contains("email="))

        val worker = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()
        workerLogin(worker)
        expectAlert(R.string.no_wifi_title, R.string.no_wifi_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { worker.screen() is SettingsFragment }
        assertFalse(serverFile("tokens").exists())
    }
}
