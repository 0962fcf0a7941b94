package com.tornevan.handheldamrchina

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.tornevan.handheldamrchina.models.Settings
import com.tornevan.handheldamrchina.models.User
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tornevan.handheldamrchina.ui.LegalAgreementFragment
import com.tornevan.handheldamrchina.ui.ProjectFragment
import com.tornevan.handheldamrchina.ui.promptviews.PromptView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StubServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Properties

/** Starts the stand-in server of stubs/ for each test, points the app at it, and gives the app Wi-Fi; then the device
 *  as Android gives it. Below, the steps of a user that the tests share. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * Made fresh for each test in startServer.
     */
    lateinit var server: StubServer
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // User, Logger and Settings are objects that outlive a test's application: wipe what a test before left there.
        (User::class.java.getDeclaredField("sharedPrefs").apply { isAccessible = true }.get(User) as SharedPreferences)
            .edit().clear().commit()
        Logger.sender = null
        Logger.logPath = null
        Settings.settings.clear()
        // Each server gets its own temp folder, deleted in stopServer.
        server = StubServer.start(Files.createTempDirectory("stub").toFile())
        // Set before any activity starts, so the app's requests go to this server.
        System.setProperty("amr.server", server.url)
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        // The device: its sticky battery broadcast (the device info of requests reads it), the microphone allowed,
        // and services bound as Android binds them (Robolectric binds none by itself).
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100))
        // The permission is granted on the app's shadow, so the app's permission checks pass.
        shadowOf(MainApplication.instance).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Cleared in stopServer so it does not carry over to other tests.
        System.setProperty("robolectric.bindRealServices", "true")
    }

    @After
    fun stopServer() {
        // A service still bound (the upload service of a MainActivity) ends as when its last client unbinds.
        shadowOf(MainApplication.instance).boundServiceConnections.toList().forEach { context.unbindService(it) }
        // Lets the main-thread work of the unbinds run before the server stops.
        idle()
        System.clearProperty("robolectric.bindRealServices")
        // Stopped before its folder is deleted, so no request writes into a removed folder.
        server.stop()
        server.dir.deleteRecursively()
    }

    fun setNetwork(transport: Int) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        // Only the active network changes; call again mid-test to switch transport, e.g.
        // TRANSPORT_CELLULAR.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until [done] holds, while background work (doAsync, the upload service) goes on. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        // E.g. the default 20 gives a deadline 20,000 ms ahead.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            // Fails the test with "timed out" rather than letting it hang.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads time between looper runs.
            Thread.sleep(20)
        }
    }

    fun serverFile(path: String) = File(server.dir, path)

    /**
     * Reads a .properties file such as a prompt's info.properties.
     */
    fun props(f: File) = Properties().apply { f.reader().use { load(it) } }

    /** The server's record of a prompt of PIN 100001 (e.g. "2_READ1"), if it has one. */
    fun uploadInfo(prompt: String) = serverFile("pins/100001/uploads/$prompt/info.properties").takeIf { it.isFile }?.let { props(it) }

    /** The server already holds these prompts of PIN 100001 (prompt number to corpus code), with [extra] lines. */
    fun serverHolds(vararg prompts: Pair<Int, String>, extra: String = "uploaded=true") = prompts.forEach { (n, code) ->
        serverFile("pins/100001/uploads/${n}_$code/info.properties").apply { parentFile.mkdirs() }
            .writeText("promptnum=$n\ncorpuscode=$code\n$extra\n")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Advances the main looper's clock by ms and runs what falls due.
     */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A user's tap: on a shown, enabled view, 300 ms after the one before (the prompt screens ignore quicker ones). */
    fun tap(view: View, then: () -> Unit = {}) {
        idleFor(300)
        assertTrue(view.isShown && view.isEnabled)
        view.performClick()
        // then runs before the looper is idled, so it sees the state the click left.
        then()
        idle()
    }

    /**
     * The fragment in view_container, which is the screen the user sees.
     */
    fun AppCompatActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.view_container)

    /** Settings from the drawer and back: the screen shown stops, and its view is made and started again. */
    fun MainActivity.toSettingsAndBack() {
        onNavigationItemSelected(findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menu_item_settings))
        idle()
        onBackPressed()
        idle()
    }

    /**
     * Null when the activity has no toolbar or the toolbar has no title.
     */
    fun AppCompatActivity.toolbarTitle() = findViewById<Toolbar>(R.id.toolbar)?.title?.toString()

    /** The dialog shown last, if it is an alert still showing: its title and message. */
    fun alertShown(): Pair<String, String>? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it !is ProgressDialog }
        ?.let { "${shadowOf(it).title}" to "${shadowOf(it).message}" }

    /**
     * Clicks a button of the last dialog, e.g. AlertDialog.BUTTON_POSITIVE; if that dialog is not
     * an AlertDialog the cast fails.
     */
    fun clickAlert(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /**
     * Sets the text directly, with no key events.
     */
    private fun type(a: AppCompatActivity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> a.findViewById<EditText>(id).setText(text) }

    /** Types a PIN login on the login screen and submits it. */
    fun pinLogin(login: AppCompatActivity, pin: String = "100001", project: String = "1001") {
        type(login, R.id.email to "tester@example.com", R.id.project_id to project, R.id.pin to pin)
        // The click only starts the login; callers wait for the next screen.
        login.findViewById<View>(R.id.submit).performClick()
    }

    /** Types a worker login on the login screen and submits it. */
    fun workerLogin(login: AppCompatActivity, email: String = "demo.worker@example.com", password: String = "demo1234") {
        type(login, R.id.worker_email to email, R.id.password to password)
        login.findViewById<View>(R.id.worker_login_submit).performClick()
    }

    fun acceptAgreement(login: AppCompatActivity) {
        // The agreement appears only after the login request answers.
        waitFor { login.screen() is LegalAgreementFragment }
        login.findViewById<View>(R.id.legal_agreement_accept).performClick()
    }

    /** PIN login of the demo project through the login screen and the legal agreement, then the session. */
    fun pinSession(): MainActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        pinLogin(login)
        acceptAgreement(login)
        // The login activity finishes once it has started MainActivity for the session.
        waitFor { login.isFinishing }
        // nextStartedActivity is the intent the login started; Robolectric does not launch it by
        // itself.
        return startMain(shadowOf(login).nextStartedActivity)
    }

    /** Starts the MainActivity that [intent] opens and waits for its first prompt. */
    fun startMain(intent: Intent): MainActivity {
        // Fails if the login opened an activity other than MainActivity.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { main.screen() is PromptView }
        return main
    }

    /** Worker login through its screen and the legal agreement, which opens the projects list. */
    fun projectsScreen(): WorkerLoginActivity {
        val activity = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()
        workerLogin(activity)
        acceptAgreement(activity)
        // LegalAgreementFragment is itself a ProjectFragment, so it must be ruled out.
        waitFor { activity.screen() is ProjectFragment && activity.screen() !is LegalAgreementFragment }
        return activity
    }

    fun rows(activity: AppCompatActivity, list: Int, count: Int): List<TextView> {
        // childCount counts laid-out rows, so count must match the rows on screen.
        waitFor { activity.findViewById<RecyclerView>(list)?.childCount == count }
        val recycler = activity.findViewById<RecyclerView>(list)
        // Each row's root must be the TextView itself, or the cast fails.
        return (0 until count).map { recycler.getChildAt(it) as TextView }
    }

    /**
     * Taps the first row whose text equals name; with none, first throws NoSuchElementException.
     */
    fun tap(activity: AppCompatActivity, list: Int, count: Int, name: String) =
        rows(activity, list, count).first { it.text == name }.performClick()
}
