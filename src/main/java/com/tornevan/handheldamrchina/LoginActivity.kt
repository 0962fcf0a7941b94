package com.tornevan.handheldamrchina

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.tornevan.handheldamrchina.ui.LoginFragment

/**
 * Hosts the PIN login and the screens it leads to. Its layout has no toolbar, so the fragments that
 * need one build their own.
 */
class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Only on a fresh start: after recreation the fragment manager restores the shown screen,
        // and replacing it would drop that screen.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.view_container, LoginFragment()).commit()
        }
    }
}
