/*
 * The prompt comes from promptViewInterface in onCreate, so the host must set that interface
 * before the fragment is created. Capture and gallery start other apps with their own request
 * codes; onActivityResult fills the temp file, draws the thumbnail and reveals Submit. Submit
 * moves the temp file to the final path, while skip deletes both paths and leaves an empty final
 * file; both then pass the prompt to submitPrompt.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.models.prompts.ImagePrompt
import java.io.File
import java.io.IOException
import org.jetbrains.anko.alert

/**
 * Request codes let onActivityResult tell a camera result from a gallery result, so the two must
 * differ.
 */
const val REQUEST_IMAGE_CAPTURE = 1

const val REQUEST_IMAGE_GALLERY_ACCESS = 2

/**
 * Image Prompt
 * This prompt lets the user take a picture with the camera or pick one from the gallery, shows
 * its thumbnail, and submits it or skips the prompt.
 *
 * The picture is kept at the prompt file's temp path until it is submitted.
 */
class ImagePromptView : PromptView() {

    /**
     * Set in onCreate; every later use depends on that having run.
     */
    private lateinit var prompt: ImagePrompt

    // UI views
    override var webView: WebView? = null
    private lateinit var btnCapture: AppCompatButton
    private lateinit var btnGallery: AppCompatButton
    private lateinit var btnSubmit: AppCompatButton
    private lateinit var btnSkip: AppCompatButton
    private lateinit var ivThumbnail: AppCompatImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws when the interface is null or its prompt is not an ImagePrompt.
        prompt = promptViewInterface?.prompt as ImagePrompt
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_prompt_image, container, false) as ViewGroup

        webView = view.findViewById<WebView>(R.id.web_view)
        // The prompt content is loaded as HTML with no base URL.
        webView?.loadDataWithBaseURL(null, prompt.content, "text/html", "UTF-8", null)
        webView?.settings?.defaultFixedFontSize = 20

        btnCapture = view.findViewById(R.id.btn_capture)
        btnGallery = view.findViewById(R.id.btn_gallery)
        btnSubmit = view.findViewById(R.id.btn_submit)
        btnSkip = view.findViewById(R.id.btn_skip)
        ivThumbnail = view.findViewById(R.id.iv_thumbnail)

        // Clicks are routed by view id through onButtonPressed below.
        btnCapture.setOnClickListener(this)
        btnGallery.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)

        // INVISIBLE rather than GONE keeps the button's space in the layout, and a non-skippable
        // prompt never gets a skip listener.
        if (prompt.skippable) {
            btnSkip.setOnClickListener(this)
            btnSkip.visibility = View.VISIBLE
        } else {
            btnSkip.visibility = View.INVISIBLE
        }

        // A picture taken earlier, e.g. when the prompt is reopened, is shown again.
        if (File(prompt.file.tmpPath).exists()) {
            ShowImageThumbnailTask(ivThumbnail).execute(prompt.file.tmpPath)
            btnSubmit.visibility = View.VISIBLE
        } else {
            ivThumbnail.visibility = View.INVISIBLE
            btnSubmit.visibility = View.INVISIBLE
        }

        return view
    }

    override fun onButtonPressed(v: View) {
        when (v.id) {
            R.id.btn_capture -> onCapture()
            R.id.btn_gallery -> onGallery()
            R.id.btn_skip -> onSkip()
            R.id.btn_submit -> onSubmit()
            else -> {
                // ignore
            }
        }
    }

    //region CLICK CALLBACKS
    private fun onCapture() {
        Logger.i("CAPTURE button pressed")
        // Without a context (fragment detached) the tap does nothing.
        val ctx = context ?: return
        // The camera app writes the picture straight to the temp file, shared through the
        // app's file provider.
        val imageUri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", File(prompt.file.tmpPath))
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        // The camera app needs both grants to write into the file-provider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startForResult(intent, REQUEST_IMAGE_CAPTURE)
    }

    private fun onGallery() {
        Logger.i("GALLERY button pressed")
        // Only pictures of the file's type are offered, so the file keeps its extension.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = prompt.file.mimeType
        startForResult(intent, REQUEST_IMAGE_GALLERY_ACCESS)
    }

    private fun startForResult(intent: Intent, requestCode: Int) {
        try {
            // ActivityNotFoundException means no installed app handles the intent; the user sees
            // an error alert instead of a crash.
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            context?.alert(R.string.generic_error, R.string.file_error) {
                positiveButton(R.string.ok) {}
            }?.show()
            Logger.e(e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result leaves any earlier temp file and the Submit button as they were.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> {
                // The camera has already written to tmpPath through EXTRA_OUTPUT, so only the
                // thumbnail is drawn here.
                ShowImageThumbnailTask(ivThumbnail).execute(prompt.file.tmpPath)
            }
            REQUEST_IMAGE_GALLERY_ACCESS -> {
                // A result without a URI returns before Submit is shown.
                val uri = data?.data ?: return
                try {
                    // The picked picture is copied to the temp file and its thumbnail drawn from
                    // the same bytes.
                    val imageData = context!!.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    // Overwrites any earlier picture at the temp path.
                    File(prompt.file.tmpPath).writeBytes(imageData)
                    ShowImageThumbnailTask(ivThumbnail).execute(imageData)
                } catch (e: IOException) {
                    context?.alert(R.string.generic_error, R.string.file_error) {
                        positiveButton(R.string.retry) {}
                    }?.show()
                    Logger.e(e)
                    return
                }
            }
            else -> return
        }
        // Reached only after a successful capture or gallery copy.
        btnSubmit.visibility = View.VISIBLE
    }

    private fun onSkip() {
        // Runs either right away or from the explanatory dialog's Skip button.
        val completion: () -> Unit = {
            if (promptViewInterface != null && !promptViewInterface!!.allowSkipping()) {
                context?.alert(R.string.max_skip_text, R.string.max_skip_reached_title) {
                    positiveButton(R.string.ok) { }
                }?.show()
                Logger.i("Unable to skip prompt. Already skipped too many prompts."
                        + "Prompt num: " + prompt.promptNum + ". Type: " + "Image prompt.")
            } else {
                Logger.i("Skipping prompt. Prompt num: " + prompt.promptNum + ". Type: " + "Image prompt.")
                // Disabled so Submit cannot be pressed once the skip is under way.
                btnSubmit.isEnabled = false

                // Delete any pictures and leave a blank file in their place
                try {
                    // Both paths are cleared so no picture of this prompt remains.
                    for (path in listOf(prompt.file.filePath, prompt.file.tmpPath)) {
                        val file = File(path)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                    // An empty file at the final path stands for the skipped answer.
                    File(prompt.file.filePath).createNewFile()
                } catch (e: IOException) {
                    context?.alert(R.string.generic_error, R.string.file_error) {
                        positiveButton(R.string.retry) {}
                    }?.show()
                }

                // Set before submitPrompt so the submitted prompt carries the flag.
                prompt.file.skipped = true
                promptViewInterface?.submitPrompt(prompt)
            }
        }

        // The explanation dialog is shown only while isSkipInfoShown is false; without a context
        // nothing happens at all.
        if (!User.isSkipInfoShown) {
            if (context != null) {
                val builder = AlertDialog.Builder(context!!)
                builder.setTitle(R.string.skip_prompt)
                builder.setMessage(R.string.skip_prompt_text)
                builder.setPositiveButton(R.string.skip, SkipInfoClickListener(completion))
                builder.setNegativeButton(R.string.cancel, SkipDismissClickListener)
                builder.show()
            }
        } else {
            completion()
        }
    }

    private fun onSubmit() {
        Logger.i("SUBMIT button pressed")
        // Disabled at once so a second tap cannot submit the prompt twice.
        btnSubmit.isEnabled = false

        // Any earlier picture at the final path is removed first, so the rename does not collide
        // with it.
        val imageFile = File(prompt.file.filePath)
        if (imageFile.exists()) {
            imageFile.delete()
        }
        // Once renamed, tmpPath no longer exists, so reopening the prompt shows no thumbnail.
        File(prompt.file.tmpPath).renameTo(imageFile)

        // Cleared because an earlier skip of the same prompt may have set it.
        prompt.file.skipped = false
        promptViewInterface?.submitPrompt(prompt)
    }
    //endregion
}
