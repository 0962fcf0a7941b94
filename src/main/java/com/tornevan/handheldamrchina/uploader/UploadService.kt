/*
 * Runs prompt and log uploading as a foreground service that clients reach by binding and taking
 * the instance from ServiceBinder. A client starts the service with prompt counts in the intent
 * extras so the progress notification appears, then calls init before enqueue, addLog or
 * getNumUploaded, because those read lateinit uploaders that only init creates. UploadManager
 * reports back through the listener built in getListener, which updates two notifications and
 * reposts each event to the optional client listener on the main thread. When the manager reports
 * the session complete, pending logs are flushed, the session is closed over HTTP and the
 * onSessionClosed callback runs.
 */
package com.tornevan.handheldamrchina.uploader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.NotificationCompat

import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.SplashActivity
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.models.prompts.Prompt

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The overall progress notification and the per-prompt progress notification use these IDs, and
 * onDestroy cancels both.
 */
const val PRIMARY_NOTIFICATION_ID = 1
const val SECONDARY_NOTIFICATION_ID = 2

/**
 * Every builder in this service is given this channel ID, and on Android O and later onCreate
 * registers a channel under it.
 */
const val NOTIFICATION_CHANNEL_ID = "AMR Upload Notification Channel ID"
const val NOTIFICATION_CHANNEL_NAME = "AMR Upload Notification Channel Name"

/**
 * Service to upload prompts in background.
 */
class UploadService : Service() {

    /**
     * The builders are kept and reused, so each notify call changes only the progress and text,
     * and setOnlyAlertOnce keeps the repeated updates from alerting again.
     */
    private lateinit var primaryNotification: NotificationCompat.Builder
    private lateinit var secondaryNotification: NotificationCompat.Builder
    private lateinit var nm: NotificationManager

    /**
     * Hands a bound client the service object itself, so the client can call init, enqueue and the
     * other public methods directly.
     */
    inner class ServiceBinder : Binder() {
        val service: UploadService
            get() {
                return this@UploadService
            }
    }

    private val binder = ServiceBinder()

    private lateinit var uploadManager: UploadManager
    private lateinit var logUploader: LogUploader
    /**
     * Each event reaches this optional client listener through a main-looper post, and setting it
     * to null stops the forwarding while the notifications still update.
     */
    private var uploadListener: UploadManager.UploadListener? = null

    /**
     * This stays null until onSessionClosed is called, and it is invoked only after the
     * close-session request succeeds.
     */
    private var onSessionClosedCallback: (() -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        // Tapping the ongoing progress notification opens SplashActivity through a task stack, and
        // FLAG_UPDATE_CURRENT reuses the same pending intent on each build.
        primaryNotification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.appen_logo_notification))
                .setSmallIcon(R.drawable.appen_logo_monochromatic)
                .setContentTitle(resources.getString(R.string.notification_title))
                .setContentIntent(TaskStackBuilder.create(this)
                        .addNextIntent(Intent(this, SplashActivity::class.java))
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .setOngoing(true)

        secondaryNotification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.appen_logo_monochromatic)
                .setOngoing(true)
                .setOnlyAlertOnce(true)

        nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so creating the channel is skipped on
        // older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * The counts come from the starting intent and default to 0. With num_prompts 10 and
     * num_uploaded 4, the bar stands at 4 of 10 and #PROGRESS# becomes "4 / 10". START_NOT_STICKY
     * tells the system not to recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val size = intent.getIntExtra("num_prompts", 0)
        val uploaded = intent.getIntExtra("num_uploaded", 0)
        startForeground(PRIMARY_NOTIFICATION_ID, primaryNotification
                .setProgress(size, uploaded, false)
                .setContentText(resources.getString(R.string.notification_upload_status).replace("#PROGRESS#", "$uploaded / $size"))
                .build())
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reading an unset lateinit throws, so the uploaders are stopped only if init ever ran.
        // After that the foreground notification and both progress IDs are removed.
        if (::uploadManager.isInitialized) {
            uploadManager.stop()
        }
        if (::logUploader.isInitialized) {
            logUploader.stop()
        }
        stopForeground(true)
        nm.cancel(PRIMARY_NOTIFICATION_ID)
        nm.cancel(SECONDARY_NOTIFICATION_ID)
    }

    /**
     * Initialise the uploader.
     */
    fun init(
            pin: String,
            projectId: Int,
            totalPrompts: Int,
            uploadedPrompts: List<Prompt>,
            submittedPrompts: List<Prompt>,
            totalWorkablePrompts: Int,
            numSubmittedWorkable: Int,
            logPath: String) {
        // If init is called again, it stops the previous manager and log uploader before replacing
        // them.
        if (::uploadManager.isInitialized) {
            uploadManager.stop()
        }
        if (::logUploader.isInitialized) {
            logUploader.stop()
        }
        uploadManager = UploadManager(this, pin, projectId, uploadedPrompts, submittedPrompts, totalPrompts, totalWorkablePrompts, numSubmittedWorkable)
        // The service listener is attached before start, so events raised once the manager starts
        // go to the notifications and the client listener.
        uploadManager.setListener(getListener())
        uploadManager.start()
        logUploader = LogUploader(pin, projectId, logPath)
        logUploader.start()
    }

    /**
     * Call this method to add a prompt for uploading.
     * @param prompt The prompt to upload.
     */
    fun enqueue(prompt: Prompt) {
        // This throws UninitializedPropertyAccessException if init has not run yet, and so do
        // addLog and getNumUploaded.
        uploadManager.queuePrompt(prompt)
    }

    /**
     * Call this method to add a log for uploading.
     * @param log The log to upload.
     */
    fun addLog(log: String) {
        logUploader.addLog(log)
    }

    /**
     * Returns the current number of prompts uploaded.
     * @return The number of prompts that are uploaded.
     */
    fun getNumUploaded(): Int {
        return uploadManager.getNumUploaded()
    }

    /**
     * This method will close the session.
     */
    private fun closeSession(pin: String, projectId: Int, callback: () -> Unit) {
        // The request runs off the main thread through Anko's doAsync. Only on a successful
        // response is the completion notification posted and the callback run on the UI thread. A
        // failed response logs its body and a thrown exception is logged, and in both cases the
        // callback does not run.
        doAsync {
            try {
                val response = HttpClient.post("https://upload.example/amr/v6/pins/$pin/close?projectID=$projectId")
                if (response.isSuccessful) {
                    // This notification is dismissible and uses its own ID, so it stays when
                    // onDestroy cancels only the primary and secondary IDs.
                    nm.notify(3, NotificationCompat.Builder(this@UploadService, NOTIFICATION_CHANNEL_ID)
                            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.appen_logo_notification))
                            .setSmallIcon(R.drawable.appen_logo_monochromatic)
                            .setOngoing(false)
                            .setProgress(0, 0, false)
                            .setContentTitle(resources.getString(R.string.upload_complete_title))
                            .setContentText(resources.getString(R.string.complete_session_message))
                            .setContentIntent(TaskStackBuilder.create(this@UploadService)
                                    .addNextIntent(Intent(this@UploadService, SplashActivity::class.java))
                                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                            .setAutoCancel(true)
                            .build())

                    uiThread {
                        callback.invoke()
                    }
                } else {
                    Logger.e(response.body()?.string())
                }
            } catch (e: Exception) {
                Logger.e(e)
            }
        }
    }

    fun onSessionClosed(cb: () -> Unit) {
        onSessionClosedCallback = cb
    }

    fun setUploadListener(listener: UploadManager.UploadListener?) {
        this.uploadListener = listener
    }

    /**
     * Returns the listener that is used to notify the upload state.
     * @return The upload listener.
     */
    private fun getListener(): UploadManager.UploadListener {
        // Each callback first updates a notification and then forwards the event through a new
        // main-looper Handler, so the client listener runs on the UI thread whatever thread
        // UploadManager calls from.
        return object : UploadManager.UploadListener {
            override fun uploadStarted(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
                // The bar is indeterminate until the first progress report for this prompt
                // arrives.
                nm.notify(SECONDARY_NOTIFICATION_ID, secondaryNotification
                        .setContentTitle("Uploading Prompt $promptNum")
                        .setContentText("Processing...")
                        .setProgress(100, 0, true)
                        .build())
                uploadListener?.let { listener ->
                    Handler(Looper.getMainLooper()).post {
                        listener.uploadStarted(promptNum, totalPrompts, uploadedPrompts)
                    }
                }
            }

            override fun uploadInProgress(promptNum: Int, progress: Int, progressSize: String) {
                // Progress is read as a percentage against a fixed max of 100, so progress 40 with
                // progressSize "1.2 MB" fills 40 of 100 and the text reads "1.2 MB (40%)".
                nm.notify(SECONDARY_NOTIFICATION_ID, secondaryNotification
                        .setContentText("$progressSize ($progress%)")
                        .setProgress(100, progress, false).build())
                uploadListener?.let {listener ->
                    Handler(Looper.getMainLooper()).post {
                        listener.uploadInProgress(promptNum, progress, progressSize)
                    }
                }
            }

            override fun uploadSuccess(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
                // Only a success moves the overall bar; with 3 uploaded of 12 it shows 3 of 12 and
                // the text "3 / 12".
                nm.notify(PRIMARY_NOTIFICATION_ID, primaryNotification
                        .setProgress(totalPrompts, uploadedPrompts, false)
                        .setContentText(resources.getString(R.string.notification_upload_status).replace("#PROGRESS#", "$uploadedPrompts / $totalPrompts"))
                        .build())
                uploadListener?.let {listener ->
                    Handler(Looper.getMainLooper()).post {
                        listener.uploadSuccess(promptNum, totalPrompts, uploadedPrompts)
                    }
                }
            }

            override fun uploadComplete(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
                // This ends the per-prompt notification, while the overall notification stays
                // until onDestroy.
                nm.cancel(SECONDARY_NOTIFICATION_ID)
                uploadListener?.let {listener ->
                    Handler(Looper.getMainLooper()).post {
                        listener.uploadComplete(promptNum, totalPrompts, uploadedPrompts)
                    }
                }
            }

            override fun sessionComplete(pin: String, projectId: Int, totalPrompts: Int, uploadedPrompts: Int) {
                Logger.i("Session complete.")
                uploadListener?.let {listener ->
                    Handler(Looper.getMainLooper()).post {
                        listener.sessionComplete(pin, projectId, totalPrompts, uploadedPrompts)
                    }
                }
                // The order matters here: logging stops, the pending logs are sent, and the close
                // request is issued only from the sendPendingLogs callback, so the client's
                // session-closed callback comes last.
                logUploader.stop()
                logUploader.sendPendingLogs {
                    closeSession(pin, projectId) {
                        onSessionClosedCallback?.invoke()
                    }
                }
            }
        }
    }

}
