/*
 * Shows how far the upload of recorded prompts has got, with one bar for the current file and one
 * for the whole session. The counts passed to newInstance go into the fragment arguments, are read
 * back in onCreate and are drawn once the view exists. After that, the
 * UploadManager.UploadListener callbacks redraw the bars. The view fields are lateinit and are
 * only assigned in onCreateView, so callbacks must not arrive before the view is created.
 */
package com.tornevan.handheldamrchina.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.uploader.UploadManager

class RecordingCompleteViewFragment : Fragment(), UploadManager.UploadListener {

    private lateinit var progressContainer: LinearLayout
    private lateinit var fileProgressBar: ProgressBar
    private lateinit var overallProgressBar: ProgressBar
    private lateinit var fileProgressText: TextView
    private lateinit var overallProgressText: TextView
    private var totalPrompts: Int = 0
    private var uploadedPrompts: Int = 0
    companion object {
        /**
         * The counts travel in the arguments Bundle rather than the constructor, so they are still
         * there when the system recreates the fragment.
         */
        fun newInstance(totalPrompts: Int, uploadedPrompts: Int): RecordingCompleteViewFragment {
            val fragment = RecordingCompleteViewFragment()
            val args = Bundle()
            args.putInt("total_prompts", totalPrompts)
            args.putInt("uploaded_prompts", uploadedPrompts)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called on every creation, recreation included, before the arguments are read.
        User.removeTaskId()
        super.onCreate(savedInstanceState)
        // With no arguments both counts stay 0.
        arguments?.let {
            totalPrompts = it.getInt("total_prompts")
            uploadedPrompts = it.getInt("uploaded_prompts")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_recording_complete, container, false)
        progressContainer = layout.findViewById(R.id.progress_container)
        fileProgressBar = layout.findViewById(R.id.file_progress)
        overallProgressBar = layout.findViewById(R.id.overall_progress)
        fileProgressText = layout.findViewById(R.id.file_progress_text)
        overallProgressText = layout.findViewById(R.id.overall_progress_text)
        overallProgressText.text = "$uploadedPrompts / $totalPrompts"
        // Percentage is computed in float and truncated: 3 of 8 gives 300 / 8 = 37.5, shown as 37
        // on the default 0–100 scale.
        overallProgressBar.progress = (uploadedPrompts * 100.0f / totalPrompts).toInt()
        return layout
    }

    override fun uploadStarted(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
        overallProgressText.text = "$uploadedPrompts / $totalPrompts"
        overallProgressBar.progress = (uploadedPrompts * 100.0f / totalPrompts).toInt()
        fileProgressText.text = null
        // The bar must be determinate for the per-file percentages from uploadInProgress to show.
        fileProgressBar.isIndeterminate = false
    }

    override fun uploadInProgress(promptNum: Int, progress: Int, progressSize: String) {
        fileProgressText.text = "$progressSize ($progress%)"
        // Assumes progress is already a 0–100 percentage, matching the bar's default maximum.
        fileProgressBar.progress = progress
    }

    override fun uploadComplete(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
        overallProgressText.text = "$uploadedPrompts / $totalPrompts"
        overallProgressBar.progress = (uploadedPrompts * 100.0f / totalPrompts).toInt()
        fileProgressText.text = null
        // Resets the file bar so the next prompt starts from empty.
        fileProgressBar.progress = 0
    }

    override fun uploadSuccess(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
        overallProgressText.text = "$uploadedPrompts / $totalPrompts"
        overallProgressBar.progress = (uploadedPrompts * 100.0f / totalPrompts).toInt()
        fileProgressText.text = null
        fileProgressBar.progress = 0
    }

    override fun sessionComplete(pin: String, projectId: Int, totalPrompts: Int, uploadedPrompts: Int) {
        // INVISIBLE keeps the container's space in the layout, unlike GONE, so the rest of the
        // screen does not shift.
        progressContainer.visibility = View.INVISIBLE
    }
}
