/*
 * Shows the result screen after an upload and lets the user close the app or go on to more work.
 * newInstance packs the values into an arguments bundle, onCreate reads them back into fields, and
 * onCreateView puts them into the message template and wires the two buttons. onExit can run from
 * the close button or from onDestroy. The button clears it after running, so it does not run a
 * second time.
 */
package com.tornevan.handheldamrchina.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.models.User

class UploadCompleteViewFragment : Fragment() {

    private lateinit var pin: String
    private lateinit var projectNum: String
    private lateinit var projectName: String
    private lateinit var projectId: String
    private var numUploaded: Int = 0
    private var totalPrompts: Int = 0


    /**
     * These initializers run when the fragment object is constructed, so later changes to User are
     * not seen by this instance.
     */
    var workerId: String? = User.workerId
    var projectType: String? = User.projectType

    var onExit: (() -> Unit)? = null
    var onLogout: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing string becomes empty, so the replace calls below never get null.
            pin = it.getString("pin") ?: ""
            projectId = it.getString("projectId") ?: ""
            projectNum = it.getString("projectNum") ?: ""
            projectName = it.getString("projectName") ?: ""
            numUploaded = it.getInt("numUploaded")
            totalPrompts = it.getInt("totalPrompts")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_upload_complete, container, false) as ViewGroup
        val uploadMsg: TextView = view.findViewById(R.id.uploadDoneMsg)
        val closeBtn: AppCompatButton = view.findViewById(R.id.uploadDoneCloseBtn)
        val okBtn: AppCompatButton = view.findViewById(R.id.uploadDoneOkBtn)

        // change message and button to try the another task
        if (workerId != "") {
            // Any workerId other than the empty string switches to the another-task text, and that
            // includes null.
            uploadMsg.setText(R.string.complete_another_task_message)
            okBtn.setText(R.string.complete_another_task)
        }

        // substitute message placeholders
        var msg = uploadMsg.text as String
        // With numUploaded 3 and totalPrompts 10, #PROMPT_NUM# becomes "3/10".
        msg = msg.replace("#PROMPT_NUM#", numUploaded.toString() + "/" + totalPrompts.toString())
        msg = msg.replace("#PROJECT_NAME#", projectName)
        msg = msg.replace("#PIN#", pin)
        uploadMsg.text = msg
        // This lets a long message scroll inside its TextView.
        uploadMsg.setMovementMethod(ScrollingMovementMethod())

        // onExit is cleared once it has run here, so the onDestroy that finishAffinity brings does
        // not run it again.
        closeBtn.setOnClickListener {
            onExit?.invoke()
            onExit = null
            activity?.finishAffinity()
        }

        // An empty workerId logs out. Otherwise a "dynamic" project goes to the project list, and
        // any other type, null included, opens TaskFragment for projectId.
        okBtn.setOnClickListener {
            if (workerId == "") {
                onLogout?.invoke()
            } else if (projectType == "dynamic") {
                activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, ProjectFragment())?.commit()
            } else {
                val taskFragment = TaskFragment.newInstance(1, projectId)
                activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, taskFragment)?.commit()
            }
        }

        // hold the keep screen on flag.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        return view
    }

    companion object {
        fun newInstance(pin: String, projectId: Int, projectNum: String, projectName: String, numUploaded: Int, totalPrompts: Int): UploadCompleteViewFragment {
            val fragment = UploadCompleteViewFragment()
            val args = Bundle()
            args.putString("pin", pin)
            // The id is stored as a string because onCreate reads it back with getString.
            args.putString("projectId", projectId.toString())
            args.putString("projectNum", projectNum)
            args.putString("projectName", projectName)
            args.putInt("numUploaded", numUploaded)
            args.putInt("totalPrompts", totalPrompts)
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun onDestroy() {
        // onExit is left null here when the close button has already run it.
        super.onDestroy()
        // A rotation destroys the screen only to make it again: that is no exit.
        if (activity?.isChangingConfigurations != true)
            onExit?.invoke()
    }
}
