/*
 * Follows the launch chain through started intents: splash to MainActivity to LoginActivity, each
 * set up in Robolectric. It then draws the login window into an ARGB bitmap of the window's size
 * with native graphics. The picture is written as a PNG under target, and its path and the
 * server's URL are printed.
 */
package com.tornevan.handheldamrchina

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start command: launches the manifest's launcher activity and saves a picture of the first screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTestBase() {
    @Test
    fun start() {
        var intent = shadowOf(Robolectric.buildActivity(SplashActivity::class.java).setup().get()).nextStartedActivity
        intent = shadowOf(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()).nextStartedActivity
        val screen = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        waitFor { true }
        val view = screen.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target/start.png").absoluteFile
        // PNG is lossless, so the quality of 100 has no effect on the output.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen (${screen.javaClass.simpleName}, server ${server.url}): $file")
    }
}
