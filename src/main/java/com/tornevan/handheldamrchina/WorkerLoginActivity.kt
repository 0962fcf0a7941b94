package com.tornevan.handheldamrchina

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.tornevan.handheldamrchina.ui.WorkerLoginFragment

/**
 * Hosts the worker login and the screens it leads to, in the same layout as LoginActivity.
 */
class WorkerLoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Only on a fresh start; after recreation the restored screen stays shown instead of a new
        // login screen.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.view_container, WorkerLoginFragment()).commit()
        }
    }
}
