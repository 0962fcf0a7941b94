/*
 * For a logged-out user, splash starts MainActivity, and MainActivity in turn starts LoginActivity
 * with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.tornevan.handheldamrchina

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTestBase() {
    @Test
    fun launcherSendsLoggedOutUserToLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        val mainActivity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        val login = shadowOf(mainActivity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Masking with the flag keeps any other bits on the intent out of the comparison.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
