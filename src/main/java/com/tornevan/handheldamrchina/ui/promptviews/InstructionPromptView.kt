/*
 * Shows an instruction prompt's HTML in a WebView and submits the prompt when Next is pressed.
 * onCreate reads the prompt from promptViewInterface, so that interface must hold an
 * InstructionPrompt before the views are built. onCreateView binds the views and registers this
 * fragment as the Next button's click listener. On Next, the prompt's file is created on disk
 * first, and only if that succeeds is the prompt submitted; on failure an error alert is shown.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.models.prompts.InstructionPrompt
import java.io.File
import java.io.IOException
import org.jetbrains.anko.alert

class InstructionPromptView : PromptView() {
    private lateinit var prompt: InstructionPrompt
    override var webView: WebView? = null
    private lateinit var btnNext: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the interface is null or holds another prompt type.
        prompt = promptViewInterface?.prompt as InstructionPrompt
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_prompt_instruction, container, false) as ViewGroup
        webView = view.findViewById(R.id.web_view)
        webView?.loadDataWithBaseURL(null, prompt.content, "text/html", "UTF-8", null)
        webView?.let {
            it.settings?.defaultFixedFontSize = 20
        }

        btnNext = view.findViewById(R.id.btn_next)
        btnNext.setOnClickListener(this)
        return view
    }

    override fun onButtonPressed(v: View) {
        if (v.id == R.id.btn_next) {
            // Disabled before any work so repeated taps can't start a second submission.
            btnNext.isEnabled = false

            // Create the prompt's file, then submit the prompt
            try {
                val filePath = prompt.file.filePath
                val file = File(filePath)
                // createNewFile returns false without throwing if the file already exists, so an
                // existing file still leads to submission.
                file.createNewFile()
            } catch (e: IOException) {
                context?.alert(
                    R.string.resume_session_error,
                    R.string.network_error_title
                ) {
                    positiveButton(android.R.string.ok) {}
                }?.show()
                Logger.e(e)
                return
            }

            promptViewInterface?.submitPrompt(prompt)
        }
    }
}
