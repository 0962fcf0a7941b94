package com.tornevan.handheldamrchina

import android.app.Application

class MainApplication : Application() {
    /**
     * Folder the sessions' folders are made in, beside the downloaded scripts in AMR_DATA/resources.
     */
    val rootDir: String
        get() = "$filesDir/AMR_DATA"

    override fun onCreate() {
        super.onCreate()
        // Set before any activity, service or receiver is created, so instance is ready for them.
        instance = this
    }

    companion object {
        lateinit var instance: MainApplication
            private set
    }
}
