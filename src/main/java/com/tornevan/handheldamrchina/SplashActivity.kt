package com.tornevan.handheldamrchina

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * The launcher and the upload notifications' target: opens MainActivity, whose login check sends a
 * logged-out user on to LoginActivity.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        // Finished at once so back from MainActivity does not return to this empty screen.
        finish()
    }
}
