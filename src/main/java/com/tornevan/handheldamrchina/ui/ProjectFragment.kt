/*
 * Lists the projects fetched from the server and acts on the one the user picks. onCreateView
 * first sets an empty adapter and starts GetProjects, whose callback swaps in an adapter holding
 * the fetched list. A click on a project whose type is "dynamic" starts DownloadScriptAct; its
 * result is passed to downloadScript, which refills the resources directory, downloads the script
 * and then logs the user in and starts the session. Any other type opens TaskFragment instead.
 * Shared state lives in the User object: workerId and email are read from it, projectType is
 * written to it.
 */
package com.tornevan.handheldamrchina.ui

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.tornevan.handheldamrchina.MainActivity
import com.tornevan.handheldamrchina.ProjectsAdapter
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.httprequests.Project
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.utilities.DeviceUtilities
import com.tornevan.handheldamrchina.utilities.ScriptDownloader
import com.tornevan.handheldamrchina.utilities.deleteRecursive

import java.io.File

/**
 * Select project selection view
 *
 */
open class ProjectFragment : Fragment() {

    /**
     * Read from the arguments in onCreate. A value of 1 or less gives a single-column list, and 3
     * gives a three-column grid. A bundle without the key yields 0, which also gives a list.
     */
    private var columnCount = 1
    /**
     * Overwritten on every click with the chosen project's type, then copied to User.projectType
     * before the branch on "dynamic".
     */
    var project_type = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, as when created without newInstance, columnCount keeps its default of
        // 1.
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_projects, container, false)
        val projectsLayout = view.findViewById<LinearLayout>(R.id.projects_layout)
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        // Read once per view creation and captured by the click handler. A worker id changed later
        // is not seen by the session URL.
        val workerId = User.workerId

        recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        setupToolbar(projectsLayout)
        User.removeTaskId()
        val logoutTextView = view.findViewById<TextView>(R.id.projects_logout)

        // Logout adds the replacement to the back stack, so Back returns to this list. The toolbar
        // close button does the same replacement without a back stack.
        logoutTextView.setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.view_container, WorkerLoginFragment())
                ?.addToBackStack(null)?.commit()
        }


        // If the list view is missing from the layout, findViewById gives null, the check fails
        // and no project fetch is started.
        if (recyclerView is RecyclerView) {
            with(recyclerView) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                // A placeholder with no items, so the list has an adapter before data arrives. The
                // fetch callback replaces it with a new adapter.
                adapter = ProjectsAdapter(
                    emptyList(),
                    object : ProjectsAdapter.IKotlinItemClickListener {
                        override fun onItemClickListener(position: Int) {}
                    })

                layoutManager = layoutManager
                setHasFixedSize(true)
                adapter = adapter
            }
            // Runs the project request; the callback receives the parsed list and rebuilds the
            // adapter around it.
            val getProjectsAct =


                GetProjects(activity!!, "https://collect.example/amr/v6/projects") { projects: List<Project> ->

                    with(recyclerView) {
                        adapter = ProjectsAdapter(
                            projects,
                            object : ProjectsAdapter.IKotlinItemClickListener {
                                override fun onItemClickListener(position: Int) {
                                    // The position indexes the same list the adapter was built
                                    // from, so each click maps to the row shown.
                                    val project = projects[position]
                                    val projectId = project.project_id
                                    project_type = project.type
                                    User.projectType = project_type
                                    // Only the exact string "dynamic" takes the session path.
                                    // Every other type, including an empty one, opens the task
                                    // list.
                                    if (project_type == "dynamic") {
                                        val email = User.email.toString()
                                        // Sends projectID and email in the first list and
                                        // app_version and os in the second. The seven strings
                                        // returned are forwarded to downloadScript, with pid used
                                        // as its projectId and the email captured here.
                                        DownloadScriptAct(
                                            activity!!,
                                            "https://collect.example/amr/v6/pins/$workerId/sessions",
                                            listOf("projectID" to projectId, "email" to email),
                                            listOf(
                                                "app_version" to DeviceUtilities.getAppBuildVersion(
                                                    context
                                                ), "os" to "android"
                                            ),
                                        ) { pin: String,
                                            pid: String,
                                            projectNum: String,
                                            projectName: String,
                                            scriptUrl: String,
                                            language: String,
                                            bluetoothconfig: String ->
                                            downloadScript(
                                                pin,
                                                pid,
                                                projectNum,
                                                projectName,
                                                scriptUrl,
                                                email,
                                                language,
                                                bluetoothconfig
                                            )
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                                    } else {
                                        // Not added to the back stack, so Back from the task list
                                        // does not return to this project list.
                                        activity?.supportFragmentManager
                                            ?.beginTransaction()
                                            ?.replace(R.id.view_container, TaskFragment.newInstance(1, projectId))
                                            ?.commit()
                                    }
                                }
                            })
                    }
                }

            // Uses the thread-pool executor, so this request can run alongside other AsyncTasks
            // instead of waiting in the serial queue.
            getProjectsAct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        return view
    }

    private fun setupToolbar(container: LinearLayout) {
        // Reuses the activity's own toolbar if it has one. Otherwise a new toolbar is built and
        // inserted into this fragment's layout.
        var toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar == null) {
            toolbar = Toolbar(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setBackgroundColor(resources.getColor(R.color.colorPrimary))
                setTitleTextColor(resources.getColor(R.color.whiteOpaque))
                visibility = View.VISIBLE
                // Index 0 places the created toolbar above every other child, so it sits over the
                // list.
                container.addView(this, 0)
            }
        }

        // Icon, title and close action are applied to either toolbar, found or created.
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        toolbar.setTitle(R.string.menu_projects)
        toolbar.setNavigationOnClickListener {
            activity?.supportFragmentManager!!
                .beginTransaction()
                .replace(R.id.view_container, WorkerLoginFragment())
                .commit()
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Replaces the local script resources with the chosen project's script, then logs the user in
     * and starts a session.
     */
    fun downloadScript(
        pin: String,
        projectId: String,
        projectNum: String,
        projectTitle: String,
        script_url: String,
        email: String,
        language: String,
        bluetoothconfig: String
    ) {
        // Does nothing when the fragment is not attached, so no directory is touched and no
        // download starts.
        context?.let { context ->
            val scriptResourcesDirectory =
                context.applicationContext.filesDir.toString() + "/AMR_DATA/resources"
            val scriptResourcesDir = File(scriptResourcesDirectory)
            // Deleting before recreating means only files from this download are left in the
            // directory. mkdirs also creates the parent folders if they are missing.
            if (scriptResourcesDir.exists()) {
                deleteRecursive(scriptResourcesDir)
            }
            scriptResourcesDir.mkdirs()
            // The download request carries only the project id; the pin is passed to
            // ScriptDownloader as a separate argument.
            val params = listOf("projectID" to projectId)

            // Handed to ScriptDownloader as its completion callback. It stores the session values,
            // with the resources path, in User.
            val onScriptDownloadCompleteHandler: () -> Unit = {
                // set up the values in the user environment
                User.login(
                    email,
                    pin,
                    projectId,
                    projectNum,
                    projectTitle,
                    scriptResourcesDir.absolutePath,
                    language,
                    bluetooth = bluetoothconfig
                )
                if (activity is MainActivity) {
                    // We are already in the main activity, force start the next session
                    (activity as MainActivity).initSession()
                }
                else {
                    // Start the MainActivity
                    val mainActivityIntent = Intent(context, MainActivity::class.java)
                    // A fragment the user has left has no activity, and starts nothing.
                    activity?.startActivity(mainActivityIntent)
                    // Called after startActivity, so the new MainActivity is launched before this
                    // activity closes. The fade is then set for that switch.
                    activity?.finish()
                    activity?.overridePendingTransition(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                    )
                }
            }
            val downloadTask = ScriptDownloader(
                context,
                script_url,
                params,
                pin,
                scriptResourcesDir.absolutePath,
                onScriptDownloadCompleteHandler
            )
            // The download also runs on the thread-pool executor, independent of the session
            // request that triggered it.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        /**
         * Stores the count in the arguments bundle, which the framework keeps when it recreates
         * the fragment, so onCreate reads it again.
         */
        @JvmStatic
        fun newInstance(columnCount: Int) =
            ProjectFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
