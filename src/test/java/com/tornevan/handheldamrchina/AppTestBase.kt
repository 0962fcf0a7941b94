package com.tornevan.handheldamrchina

import android.content.Context
import android.content.SharedPreferences
import com.tornevan.handheldamrchina.models.User
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StubServer
import java.io.File
import java.nio.file.Files

/** Starts the stand-in server of stubs/ for each test, points the app at it, and gives the app Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StubServer
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // User keeps the first test's SharedPreferences for the whole run: wipe what a test before left there.
        (User::class.java.getDeclaredField("sharedPrefs").apply { isAccessible = true }.get(User) as SharedPreferences)
            .edit().clear().commit()
        server = StubServer.start(Files.createTempDirectory("stub").toFile())
        System.setProperty("amr.server", server.url)
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
    }

    @After
    fun stopServer() {
        server.stop()
        server.dir.deleteRecursively()
    }

    fun setNetwork(transport: Int) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until [done] holds, while background work (doAsync, the upload service) goes on. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun serverFile(path: String) = File(server.dir, path)
}
