/*
 * Shows a project's tasks in a list and turns a tapped task into a running session. When the view
 * is created, the fragment sets up a toolbar and installs an empty adapter. It then runs GetTasks
 * on the thread pool, handing it taskShowCallBack, which swaps in an adapter over the fetched
 * tasks. A tap sets User.taskId and runs SessionGenerate, whose result feeds downloadScript; that
 * wipes and recreates the local resources folder and runs ScriptDownloader, and its callback logs
 * the user in and starts or initializes MainActivity. projectId must be supplied in the arguments,
 * as newInstance does, before onCreateView reads it.
 */
package com.tornevan.handheldamrchina.ui

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.tornevan.handheldamrchina.MainActivity
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.TaskRecyclerViewAdapter
import com.tornevan.handheldamrchina.httprequests.Task
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.utilities.DeviceUtilities
import com.tornevan.handheldamrchina.utilities.ScriptDownloader
import com.tornevan.handheldamrchina.utilities.SessionGenerate
import com.tornevan.handheldamrchina.utilities.deleteRecursive

import java.io.File

/**
 * A fragment representing a list of Items.
 */
class TaskFragment : Fragment() {
    private var listener: OnListFragmentInteractionListener? = null
    private var columnCount = 1
    /**
     * Set only in onCreate from the arguments; if no "projectId" argument was given, reading it in
     * onCreateView throws UninitializedPropertyAccessException.
     */
    internal lateinit var projectId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt yields 0 when the key is absent, which the layout choice below treats like 1.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            projectId = it.getString("projectId")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_task_list, container, false)

        val task_layout = view.findViewById<LinearLayout>(R.id.task_layout)
        // Set the adapter
        val task_list = view.findViewById<RecyclerView>(R.id.task_list)

        // Add divider lines
        task_list.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        //Dynamic toolbar icon injection
        setupToolbar(task_layout)

        if (task_list is RecyclerView) {
            with(task_list) {
                layoutManager = when {
                    // Values of 0 or 1 give a single vertical list, while 3 gives a
                    // GridLayoutManager with three columns.
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }

                val taskListCallBack = object : TaskRecyclerViewAdapter.IKotlinItemClickListener {
                    override fun onItemClickListener(position: Int) {
                    }
                }

                // The list gets an empty adapter at once, so it has something to bind before the
                // network result arrives.
                adapter = TaskRecyclerViewAdapter(emptyList(), taskListCallBack)
                layoutManager = layoutManager
                setHasFixedSize(true)
                adapter = adapter
                val activity = activity!!

                val url = "https://server.example/amr/v6/project/$projectId/staticPins"

                // Local function capturing task_list and projectId; each call builds a fresh
                // adapter over the new list rather than updating the old one.
                fun taskShowCallBack(tasks: List<Task>) {
                    with(task_list) {
                        adapter = TaskRecyclerViewAdapter(tasks, object : TaskRecyclerViewAdapter.IKotlinItemClickListener {
                            override fun onItemClickListener(position: Int) {
                                // Chosen task
                                val taskId = tasks[position].pin

                                val email = User.email.toString()
                                // Stored on the shared User object before the session request
                                // starts, so it is set even if that request fails.
                                User.taskId = taskId

                                // Create sessions
                                val activity = activity!!
                                val url = "https://server.example/amr/v6/pins/$taskId/sessions"
                                // Key–value pairs passed to SessionGenerate together with the app
                                // version and "android" as header pairs.
                                val params = listOf(
                                    "projectID" to projectId,
                                    "email" to email)
                                val app_version = DeviceUtilities.getAppBuildVersion(task_list.context)
                                val headerParams = listOf("app_version" to app_version, "os" to "android")

                                // The seven values delivered by SessionGenerate are forwarded
                                // unchanged, with this fragment's email added.
                                val task = SessionGenerate(activity, url, params, headerParams) { pin, projectId, projectNum, projectName, scriptUrl, language, bluetooth ->
                                    // Download the script, log user in and initialize the session
                                    downloadScript(pin, projectId, projectNum, projectName, scriptUrl, email, language, bluetooth)
                                }

                                // The shared thread pool lets this task run alongside other
                                // AsyncTasks instead of queuing on the default serial executor.
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            }
                        })
                    }

                }

                // The function reference lets GetTasks hand its list back into this view's
                // RecyclerView.
                val httpTask = GetTasks(activity, url, ::taskShowCallBack) // Passing the preceding function by reference

                // Execute
                httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
        return view
    }

    /**
     * Reuses the activity's toolbar when it has one; otherwise it builds one and inserts it at
     * index 0 of the container, so it sits above the list.
     */
    private fun setupToolbar(container: LinearLayout) {
        //TOOLBAR
        var toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar == null) {
            toolbar = Toolbar(context)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            toolbar.layoutParams = params
            toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            toolbar.setTitleTextColor(resources.getColor(R.color.whiteOpaque))
            toolbar.visibility = View.VISIBLE
            container.addView(toolbar, 0)
        }
        toolbar.setTitle(R.string.menu_tasks)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // Going back swaps view_container to a new ProjectFragment without adding to the back
        // stack.
        toolbar.setNavigationOnClickListener(View.OnClickListener {
            activity?.let {// ktlint-disable parameter-list-wrapping
                val manager: FragmentManager? = it.supportFragmentManager
                val transaction : FragmentTransaction? = manager?.beginTransaction()
                transaction?.replace(R.id.view_container,
                    ProjectFragment()
                )?.commit()
            }
        })

    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnListFragmentInteractionListener

    /**
     * Does nothing when the fragment no longer has a context.
     */
    internal fun downloadScript(pin: String, projectId: String, projectNum: String, projectName: String, scriptUrl: String, email: String, language: String, bluetooth: String) {
        // Download the script and resources, organize into a folder
        context?.let { context ->

            // The local directory to save to
            val resourcesFolder = "${context.applicationContext.filesDir}/AMR_DATA/resources"
            val resourcesDir  = File(resourcesFolder)

            // Clean up
            if(resourcesDir.exists()) deleteRecursive(resourcesDir)

            //Recreate resources dir
            resourcesDir.mkdirs()
            val resourcesFolderPath = resourcesDir.absolutePath

            val params = listOf(
                "projectID" to projectId)

            // Runs once the download finishes; the session is recorded with the freshly filled
            // resources path before any activity uses it.
            val downloadCallback: () -> Unit = {
                User.login(email, pin, projectId, projectNum, projectName, resourcesDir.absolutePath, language, bluetooth = bluetooth)
                if(activity is MainActivity) {
                    // Already inside MainActivity, the session is initialized in place without
                    // restarting the screen.
                    with(activity as MainActivity) {
                        initSession()
                    }
                } else {
                    val intent = Intent(context, MainActivity::class.java)
                    // A fragment the user has left has no activity, and starts nothing.
                    activity?.startActivity(intent)
                    activity?.finish()
                    // Applied right after startActivity and finish, so that this switch fades
                    // instead of using the default animation.
                    activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            }

            val downloadTask = ScriptDownloader(context, scriptUrl, params, pin, resourcesFolderPath, downloadCallback)

            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int, project_id: String) =
            TaskFragment().apply {
                // The values are kept in the arguments Bundle, which survives the fragment being
                // recreated, and onCreate reads them back.
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                    putString("projectId", project_id)
                }
            }
    }
}
