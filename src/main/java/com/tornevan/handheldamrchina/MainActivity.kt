/*
 * Runs a data-collection session on screen, showing one prompt at a time and handing each
 * submitted prompt to a bound upload service. On resume it sends a logged-out user to login;
 * otherwise it builds the Session once, starts and binds UploadService, and shows the current
 * prompt only after the binding is ready. Each submission updates the session counters, is queued
 * for upload and advances to the next prompt until the session completes. When the service reports
 * the session closed, the upload-complete screen is shown, the service stops and the session files
 * are deleted. The navigation drawer swaps in other screens on a back stack, and the toolbar's
 * zoom buttons drive the current prompt view.
 */
package com.tornevan.handheldamrchina

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import com.tornevan.handheldamrchina.models.Session
import com.tornevan.handheldamrchina.models.SessionAlreadyCompleted
import com.tornevan.handheldamrchina.models.SessionStats
import com.tornevan.handheldamrchina.models.RemoteSessionNotFound
import com.tornevan.handheldamrchina.models.ScriptError
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.models.prompts.AudioPrompt
import com.tornevan.handheldamrchina.models.prompts.ConversationPrompt
import com.tornevan.handheldamrchina.models.prompts.ImagePrompt
import com.tornevan.handheldamrchina.models.prompts.InstructionPrompt
import com.tornevan.handheldamrchina.models.prompts.Prompt
import com.tornevan.handheldamrchina.models.prompts.PromptState
import com.tornevan.handheldamrchina.models.prompts.TextInputPrompt
import com.tornevan.handheldamrchina.models.prompts.VideoPrompt
import com.tornevan.handheldamrchina.ui.HelpViewFragment
import com.tornevan.handheldamrchina.ui.ProjectFragment
import com.tornevan.handheldamrchina.ui.RecordingCompleteViewFragment
import com.tornevan.handheldamrchina.ui.SettingsFragment
import com.tornevan.handheldamrchina.ui.TaskFragment
import com.tornevan.handheldamrchina.ui.UploadCompleteViewFragment
import com.tornevan.handheldamrchina.ui.promptviews.AbortReason
import com.tornevan.handheldamrchina.ui.promptviews.AudioPromptView
import com.tornevan.handheldamrchina.ui.promptviews.ImagePromptView
import com.tornevan.handheldamrchina.ui.promptviews.InstructionPromptView
import com.tornevan.handheldamrchina.ui.promptviews.PromptView
import com.tornevan.handheldamrchina.ui.promptviews.TextInputPromptView
import com.tornevan.handheldamrchina.ui.promptviews.VideoPromptView
import com.tornevan.handheldamrchina.ui.promptviews.ZoomControlListener
import com.tornevan.handheldamrchina.ui.promptviews.conversationprompt.ConversationalPromptView
import com.tornevan.handheldamrchina.uploader.UploadService
import com.tornevan.handheldamrchina.utilities.DeviceUtilities
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.intentFor
import java.io.File

/**
 * Acts as the host that every prompt view calls back into, and as the drawer's item listener.
 */
class MainActivity : AppCompatActivity(), PromptView.PromptViewInterface, NavigationView.OnNavigationItemSelectedListener {
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    /**
     * Kept so the back-stack listener can put the prompt or completion title back after an overlay
     * screen is popped.
     */
    private var toolBarTitle: String? = null
    private lateinit var toolbar: Toolbar
    private lateinit var zoomContainer: LinearLayout
    private lateinit var btnZoomIn: AppCompatButton
    private lateinit var btnZoomOut: AppCompatButton
    /**
     * Points at the prompt view currently shown, so the toolbar zoom buttons act on it; it stays
     * null until the first prompt is shown.
     */
    private var zoomControlListener: ZoomControlListener? = null

    private lateinit var drawerToggle: ActionBarDrawerToggle

    /**
     * Assigned only in initSession; isInitialized checks elsewhere guard the period before that.
     */
    internal lateinit var session: Session

    private lateinit var serviceConnection: ServiceConnection
    internal lateinit var uploadService: UploadService
    /**
     * Tracks whether unbindService may be called; onServiceConnected and onServiceDisconnected set
     * and clear it.
     */
    internal var serviceBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        toolbar = findViewById(R.id.toolbar)
        zoomContainer = toolbar.findViewById(R.id.zoom_container)
        btnZoomIn = zoomContainer.findViewById(R.id.button_zoom_in)
        btnZoomOut = zoomContainer.findViewById(R.id.button_zoom_out)

        setSupportActionBar(toolbar)
        setupToolbar()

        navigationView.setNavigationItemSelectedListener(this)
        navigationView.setCheckedItem(R.id.menu_item_session)
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on every return to the foreground, so a logout made elsewhere, such as in
        // onStop, sends the user to login here.
        if (!User.isLoggedIn()) {
            // CLEAR_TOP with NEW_TASK starts login without this activity underneath it.
            startActivity(intentFor<LoginActivity>().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
            return
        }

        // Builds the session only once per activity instance; later resumes keep the prompt that
        // is already shown.
        if (!this::session.isInitialized) {
            initSession()
        }
    }

    fun initSession() {
        val progressDialog = indeterminateProgressDialog(R.string.set_prompts_message)
        // The dialog cannot be dismissed by the user, so it stays up until one of the callbacks
        // below dismisses it.
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()

        // Requires every one of these User fields to be set, and projectId to parse as an integer;
        // otherwise this line throws before any callback is registered.
        session = Session(User.pin!!, User.projectId!!.toInt(), User.projectNum!!, User.projectName!!, User.resourcePath!!, MainApplication.instance.rootDir)
        // Passes a success callback that receives the prompt count and the uploaded and submitted
        // prompts, and a failure callback that receives the error.
        session.init({ numPrompts: Int, uploadedPrompts: List<Prompt>, submittedPrompts: List<Prompt> ->
            startUploadService(session.pin, session.projectId, numPrompts, uploadedPrompts, submittedPrompts) {
                // This logging runs inside the service callback, after Logger.sender has been
                // pointed at the upload service, so these lines reach the service's log.
                Logger.i("SESSION_STARTED: Project '${session.projectName}' with PIN '${session.pin}'")
                for ((key, value) in DeviceUtilities.getDeviceInfo(applicationContext)) {
                    Logger.i("$key=$value")
                }
                DeviceUtilities.logDeviceExtraInfo(applicationContext)
                Logger.i("Current App Version: ${DeviceUtilities.getAppBuildVersion(applicationContext)}")
                Logger.i("Current App Build: ${DeviceUtilities.getAppBuildNumber(applicationContext)}")

                try {
                    // If the session is already finished, current() throws SessionAlreadyCompleted
                    // and the completion screen is shown instead of a prompt.
                    showPrompt(session.current())
                } catch (e: SessionAlreadyCompleted) {
                    toSessionCompleteScreen()
                }

                progressDialog.dismiss()
            }
        }, { exc: Throwable ->
            when (exc) {
                is ScriptError -> {
                    clearData()
                    alert(R.string.script_error_msg, R.string.script_error_title) {
                        isCancelable = false
                        positiveButton(android.R.string.ok) {
                            startActivity(intentFor<LoginActivity>().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                            finish()
                        }
                    }.show()
                }
                is RemoteSessionNotFound -> {
                    // A missing remote session goes straight back to login, with no dialog.
                    clearData()
                    startActivity(intentFor<LoginActivity>().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                }
                else -> {
                    // Any other error offers a retry, which calls initSession again and so builds
                    // a new Session and a new progress dialog; cancel ends the process.
                    alert(R.string.resume_session_error, R.string.network_error_title) {
                        isCancelable = false
                        positiveButton(R.string.retry) {
                            initSession()
                        }
                        negativeButton(R.string.cancel) {
                            finish()
                            System.exit(0)
                        }
                    }.show()
                }
            }
            // Runs for every error kind; on success the dialog is instead dismissed inside the
            // service callback.
            progressDialog.dismiss()
            Logger.e(exc)
        })
    }

    private fun nextPrompt() {
        try {
            showPrompt(session.next())
        } catch (e: SessionAlreadyCompleted) {
            toSessionCompleteScreen()
        }
    }

    fun showPrompt(prompt: Prompt) {
        // Picks the view class matching the prompt's type; any other prompt type throws.
        val promptView: PromptView = when (prompt) {
            is InstructionPrompt -> InstructionPromptView()
            is AudioPrompt -> AudioPromptView()
            is VideoPrompt -> VideoPromptView()
            is ImagePrompt -> ImagePromptView()
            is TextInputPrompt -> TextInputPromptView()
            is ConversationPrompt -> ConversationalPromptView()
            else -> throw Exception("WTF! Unsupported prompt: $prompt")
        }
        // commitAllowingStateLoss lets the replacement go through even when it is reached from an
        // async callback after the activity's state has been saved, where commit() would throw.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.view_container, promptView)
                .commitAllowingStateLoss()

        // Fills the placeholder with the counters; with 3 submitted out of 10 workable prompts it
        // becomes "3 / 10".
        toolBarTitle = resources.getString(R.string.prompt_title).replace("#PROMPT_INDEX#", "${session.stats.numSubmitted} / ${session.stats.totalWorkablePrompts}")
        toolbar.title = toolBarTitle

        // The new view becomes the zoom target, and both buttons start enabled because a fresh
        // view's zoom level is not tracked here.
        zoomControlListener = promptView
        btnZoomIn.isEnabled = true
        btnZoomOut.isEnabled = true

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        // A fresh toggle is created and synced so the drawer icon matches the unlocked drawer.
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerToggle.syncState()

        // A finished or closed session has no prompt to zoom, so the controls are hidden and
        // disabled.
        if (session.completed || session.closed) {
            zoomContainer.visibility = View.INVISIBLE
            btnZoomIn.isEnabled = false
            btnZoomOut.isEnabled = false
        } else {
            zoomContainer.visibility = View.VISIBLE
            btnZoomIn.isEnabled = true
            btnZoomOut.isEnabled = true
        }
    }

    override val prompt: Prompt
        get() = session.current()

    override fun allowSkipping(): Boolean {
        // Skipping is allowed while skips remain; with maxAllowableSkips 2 and numSkipped 2 it
        // returns false.
        return session.stats.maxAllowableSkips > session.stats.numSkipped
    }

    override fun abort(reason: AbortReason, clearData: Boolean) {
        // The prompt cannot go on (e.g. recording permission denied): the activity is closed, and
        // the next start shows the prompt again.
        Logger.i("Prompt aborted: $reason")
        // clearData stops the upload service and logs the user out before the activity closes.
        if (clearData) clearData()
        finish()
    }

    override fun submitPrompt(prompt: Prompt) {
        val current = session.current()
        if (current.promptNum == prompt.promptNum && current.corpusCode == prompt.corpusCode) {
        }
        // The state is set on the prompt object the view passed in.
        prompt.state = PromptState.SUBMITTED

        when (prompt) {
            is AudioPrompt -> {
                // A skipped file counts toward numSkipped instead of numSubmitted; instruction and
                // text-input prompts change neither counter.
                if (prompt.file.skipped) ++session.stats.numSkipped else ++session.stats.numSubmitted
            }
            is VideoPrompt -> {
                if (prompt.file.skipped) ++session.stats.numSkipped else ++session.stats.numSubmitted
            }
            is ImagePrompt -> {
                if (prompt.file.skipped) ++session.stats.numSkipped else ++session.stats.numSubmitted
            }
            is ConversationPrompt -> {
                // Conversation prompts always count as submitted.
                ++session.stats.numSubmitted
            }
        }

        // Counters are updated before nextPrompt, so the toolbar title built by showPrompt already
        // shows the new count.
        uploadService.enqueue(prompt)
        nextPrompt()
    }

    /**
     * Shows the end-of-recording screen with the total prompt count and the number the service
     * reports as uploaded.
     */
    fun toSessionCompleteScreen() {
        toolBarTitle = resources.getString(R.string.recording_done_title)
        toolbar.title = toolBarTitle
        zoomContainer.visibility = View.GONE

        val numPrompts = session.prompts.size
        val numRecorded = uploadService.getNumUploaded()
        val viewFragment = RecordingCompleteViewFragment.newInstance(numPrompts, numRecorded)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.view_container, viewFragment)
                .commitAllowingStateLoss()
        // The fragment is registered as the service's upload listener, so it receives upload
        // events while it is shown.
        uploadService.setUploadListener(viewFragment)
    }

    /**
     * Shows the final screen after the service reports the session closed, using the session's
     * identifiers and counters read at this moment.
     */
    fun toUploadCompleteScreen() {
        toolBarTitle = resources.getString(R.string.upload_complete_title)
        toolbar.title = toolBarTitle
        zoomContainer.visibility = View.GONE

        val pin = session.pin
        val projectId = session.projectId
        val projectNum = session.projectNum
        val projectName = session.projectName
        val numRecorded = session.stats.numSubmitted
        val totalPrompts = session.stats.totalWorkablePrompts

        val fragment = UploadCompleteViewFragment.newInstance(pin, projectId, projectNum, projectName, numRecorded, totalPrompts)

        // Leaving this screen stops the service and logs out, but keeps the activity open.
        fragment.onExit = {
            clearData()
        }

        fragment.onLogout = {
            clearData()
            startActivity(intentFor<LoginActivity>().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
        supportFragmentManager.beginTransaction().replace(R.id.view_container, fragment).commitAllowingStateLoss()
        // Makes onPrepareOptionsMenu run again, which disables the abandon item now that the
        // session is closed.
        invalidateOptionsMenu()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The toggle must see configuration changes so the drawer indicator is redrawn correctly
        // after rotation.
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Hides the keyboard first so it does not stay over the screen being swapped in.
        DeviceUtilities.hideSoftKeyboard(this)
        when (item.itemId) {
            R.id.menu_item_home -> {
                // With a login the project list is pushed on the back stack; without one, data is
                // cleared and the worker login starts.
                if (User.isLoggedIn()) {
                    val fragment = ProjectFragment.newInstance(1)
                    supportFragmentManager.beginTransaction().addToBackStack(null).replace(R.id.view_container, fragment).commit()
                } else {
                    clearData()
                    startActivity(intentFor<WorkerLoginActivity>().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                }
            }
            R.id.menu_abandon_session -> {
                // Asks for confirmation first; only the positive button abandons the session.
                alert(R.string.abandon_session_message, R.string.menu_abandon_session) {
                    negativeButton(R.string.cancel) { dialog ->
                        dialog.dismiss()
                    }
                    positiveButton(R.string.ok) { dialog ->
                        val progressDialog = indeterminateProgressDialog(R.string.abandoning_message)
                        progressDialog.setCancelable(false)
                        progressDialog.setCanceledOnTouchOutside(false)
                        progressDialog.show()
                        try {
                            if (User.isLoggedIn()) {
                                // For a logged-in user the project list is pushed after abandon
                                // completes; otherwise the user is logged out and sent to worker
                                // login.
                                session.abandon {
                                    progressDialog.dismiss()
                                    val fragment = ProjectFragment.newInstance(1)
                                    supportFragmentManager.beginTransaction().addToBackStack(null).replace(R.id.view_container, fragment).commit()
                                }
                            } else {
                                session.abandon {
                                    clearData()
                                    startActivity(intentFor<WorkerLoginActivity>().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                                    finish()
                                    progressDialog.dismiss()
                                }
                            }
                        } catch (e: Exception) {
                            progressDialog.dismiss()
                            alert(R.string.resume_session_error, R.string.network_error_title) {
                                isCancelable = false
                                positiveButton(android.R.string.ok) {
                                    // No-op
                                }
                            }.show()
                        }
                    }
                }.show()
            }
            R.id.menu_back_tasks -> {
                // Requires User.projectId to be set; the item is only visible when User.taskId is
                // set.
                val fragment = TaskFragment.newInstance(1, User.projectId!!)
                supportFragmentManager.beginTransaction().addToBackStack(null).replace(R.id.view_container, fragment).commit()
            }
            R.id.menu_help_feedback -> {
                val fragment = HelpViewFragment.newInstance(User.projectId, User.pin, User.email)
                supportFragmentManager.beginTransaction().replace(R.id.view_container, fragment).addToBackStack(null).commit()
            }
            R.id.menu_item_settings -> {
                supportFragmentManager.beginTransaction().replace(R.id.view_container, SettingsFragment()).addToBackStack(null).commit()
            }
            R.id.menu_item_close -> {
                // Closes this activity and every activity below it in the task.
                finishAffinity()
            }
        }
        drawerLayout.closeDrawers()
        // Returning false leaves the tapped item unmarked as selected in the drawer.
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Changes items in the drawer's menu, not the options menu passed in.
        navigationView.menu.findItem(R.id.menu_back_tasks).isVisible = User.taskId != null

        if (this::session.isInitialized) {
            // Once closed, the session can no longer be abandoned, so the item is disabled.
            if (session.closed) {
                navigationView.menu.findItem(R.id.menu_abandon_session).isEnabled = false
            }
        }
        return true
    }

    override fun onStop() {
        super.onStop()
        if (this::session.isInitialized) {
            if (session.closed) {
                // Logging out when a closed session leaves the foreground makes the next onResume
                // go to login.
                User.logout()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The service is stopped whenever the activity is destroyed; onBackPressed avoids this by
        // moving the task to the back instead of finishing.
        stopUploadService()
    }

    fun clearData() {
        stopUploadService()
        User.logout()
    }

    /**
     * Starts and binds UploadService; callback runs only after the binding connects and the
     * service is initialised.
     */
    fun startUploadService(pin: String, projectId: Int, numPrompts: Int, uploadedPrompts: List<Prompt>, submittedPrompts: List<Prompt>, callback: () -> Unit) {
        // The service counts only what is uploaded; the session's count also holds what is submitted.
        val numUploaded = SessionStats.init(uploadedPrompts, null).numSubmitted
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
                // The cast assumes the service's binder is its own ServiceBinder, which holds for
                // this in-process service.
                val binder = iBinder as UploadService.ServiceBinder
                uploadService = binder.service
                // Logger.logPath has been set before bindService, so it is not null when this
                // runs.
                uploadService.init(pin, projectId, numPrompts, uploadedPrompts, submittedPrompts, session.stats.totalWorkablePrompts, numUploaded, Logger.logPath!!)
                // When the service closes the session: mark it closed, show the final screen, stop
                // the service and delete the local files off the main thread.
                uploadService.onSessionClosed {
                    session.closed = true
                    toUploadCompleteScreen()
                    stopUploadService()
                    doAsync {
                        session.deleteFiles()
                    }
                }
                serviceBound = true

                // From here on, log lines are sent to the upload service.
                Logger.sender = object : Logger.LogSender {
                    override fun sendLog(log: String) {
                        uploadService.addLog(log)
                    }
                }

                // Called last, so the caller's code can rely on uploadService, serviceBound and
                // Logger.sender all being set.
                callback()
            }

            override fun onServiceDisconnected(componentName: ComponentName?) {
                serviceBound = false
                // Log routing is cleared on disconnect so later log lines are not sent to a
                // service that is gone.
                Logger.sender = null
                Logger.logPath = null
            }
        }

        val uploadServiceIntent = intentFor<UploadService>("num_prompts" to session.stats.totalWorkablePrompts, "num_uploaded" to numUploaded)
        // From Android O on, a service started from the app must use startForegroundService; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(uploadServiceIntent)
        } else {
            startService(uploadServiceIntent)
        }
        // Set before binding because onServiceConnected reads it with !!.
        Logger.logPath = File(session.path, "Log_$pin.txt").absolutePath
        bindService(uploadServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun stopUploadService() {
        // Unbinding a connection that is not bound throws IllegalArgumentException, so the flag
        // guards it; it also keeps an unassigned serviceConnection from being read.
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        // Stops the service even when it was never bound, since it was also started with
        // startService.
        stopService(Intent(this, UploadService::class.java))
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        // Overlay screens are popped; with nothing stacked the task moves to the background rather
        // than finishing, which would stop the upload service in onDestroy.
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            moveTaskToBack(true)
        }
    }

    private fun setupToolbar() {
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerToggle.syncState()

        // An empty back stack means a prompt or completion screen is showing again, so its title,
        // drawer and zoom controls are restored; any overlay locks the drawer and hides zoom. This
        // listener reads session without an isInitialized check.
        supportFragmentManager.addOnBackStackChangedListener {
            val fragmentManager = supportFragmentManager
            if (fragmentManager.backStackEntryCount == 0) {
                toolbar.title = toolBarTitle
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
                drawerToggle.syncState()

                if (session.completed || session.closed) {
                    zoomContainer.visibility = View.INVISIBLE
                    btnZoomIn.isEnabled = false
                    btnZoomOut.isEnabled = false
                } else {
                    zoomContainer.visibility = View.VISIBLE
                    btnZoomIn.isEnabled = true
                    btnZoomOut.isEnabled = true
                }
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                zoomContainer.visibility = View.GONE
            }
        }

        btnZoomIn.setOnClickListener {
            zoomControlListener?.let {
                // zoomIn returns the new level; at MAX_TEXT_ZOOM or above, zoom-in is disabled,
                // and zoom-out is always turned back on.
                val currentZoomLevel = it.zoomIn()
                if (currentZoomLevel >= ZoomControlListener.MAX_TEXT_ZOOM) {
                    btnZoomIn.isEnabled = false
                }
                btnZoomOut.isEnabled = true
            }
        }

        btnZoomOut.setOnClickListener {
            zoomControlListener?.let {
                // Mirrors zoom-in: at MIN_TEXT_ZOOM or below, zoom-out is disabled, and zoom-in is
                // turned back on.
                val currentZoomLevel = it.zoomOut()
                if (currentZoomLevel <= ZoomControlListener.MIN_TEXT_ZOOM) {
                    btnZoomOut.isEnabled = false
                }
                btnZoomIn.isEnabled = true
            }
        }
    }
}
