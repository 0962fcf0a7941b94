/*
 * Shows a text-input prompt as an HTML form inside a WebView and collects the answers back through
 * a JavaScript bridge. onCreate takes the prompt from promptViewInterface, and onCreateView builds
 * the page from the prompt's content list, registers WebAppInterface as "Android" and wires the
 * Submit and Skip buttons. Submit disables both buttons and asks the page to call sendData with
 * submit true. The bridge stores each value in the prompt and turns validation exceptions into
 * per-field messages, then either redraws the errors or writes the prompt to its file and submits
 * it. Skipping leaves an empty file, marks the prompt skipped and submits it. Tearing down the
 * view asks the page to report its input without submitting.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.models.CharLengthGreaterThanMaxException
import com.tornevan.handheldamrchina.models.CharLengthLessThanMinException
import com.tornevan.handheldamrchina.models.FloatGreaterThanMaxException
import com.tornevan.handheldamrchina.models.FloatLessThanMinException
import com.tornevan.handheldamrchina.models.InputEmptyException
import com.tornevan.handheldamrchina.models.IntGreaterThanMaxException
import com.tornevan.handheldamrchina.models.IntLessThanMinException
import com.tornevan.handheldamrchina.models.InvalidFormatException
import com.tornevan.handheldamrchina.models.prompts.TextInputPrompt
import java.io.File
import java.io.IOException
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton
import org.json.JSONArray

/**
 * The lint suppression covers enabling JavaScript in onCreateView, which the page's script needs
 * in order to reach the bridge.
 */
@SuppressLint("SetJavaScriptEnabled")
class TextInputPromptView : PromptView() {

    /**
     * Set in onCreateView. Both buttons are disabled while a submit waits on the bridge, and they
     * are re-enabled only when validation errors come back.
     */
    private lateinit var btnSubmit: AppCompatButton
    private lateinit var btnSkip: AppCompatButton
    /**
     * Set in onCreate and read by the page builder, the button handler and the bridge, so it must
     * exist before onCreateView runs.
     */
    private lateinit var prompt: TextInputPrompt

    /**
     * Assigned in onCreateView. Every use goes through ?., so calls made before then do nothing.
     */
    override var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if promptViewInterface is null or holds a prompt of another type.
        prompt = promptViewInterface?.prompt as TextInputPrompt
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_prompt_text_input, container, false) as ViewGroup
        webView = v.findViewById(R.id.web_view)

        // JavaScript and the "Android" interface are set up before the page loads, so its script
        // can call sendData. The base URL is null, so the assets are named with absolute
        // android_asset URLs.
        webView?.settings?.javaScriptEnabled = true
        webView?.addJavascriptInterface(WebAppInterface(context), "Android")
        webView?.loadDataWithBaseURL(null, toHTML(prompt), "text/html", "UTF-8", null)
        webView?.settings?.defaultFixedFontSize = 20

        btnSubmit = v.findViewById(R.id.btn_submit)
        btnSubmit.setOnClickListener(this@TextInputPromptView)
        btnSkip = v.findViewById(R.id.btn_skip)
        // When the prompt is not skippable, the Skip button gets no listener. INVISIBLE still
        // keeps its space in the layout.
        if (prompt.skippable) {
            btnSkip.setOnClickListener(this@TextInputPromptView)
            btnSkip.visibility = View.VISIBLE
        } else {
            btnSkip.visibility = View.INVISIBLE
        }

        return v
    }

    override fun onButtonPressed(v: View) {
        when (v.id) {
            R.id.btn_submit -> {
                // Disabling both buttons blocks a second submit until the bridge answers. On
                // success they stay disabled, because the prompt is handed on.
                btnSubmit.isEnabled = false
                btnSkip.isEnabled = false
                webView?.loadUrl("javascript:sendData(true)") // the page reports its input back to WebAppInterface.sendData
            }

            R.id.btn_skip -> {
                if (prompt.skippable) {
                    // The same skip action runs either from the confirmation dialog or directly
                    // once the dialog has been seen.
                    val dropAndSubmit: () -> Unit = {
                        // Check to see if skipping is allowed
                        if (promptViewInterface == null || promptViewInterface!!.allowSkipping()) {
                            // Deleting and recreating the file leaves an empty file at the
                            // prompt's path. An IOException only shows an alert, and the prompt is
                            // still marked skipped and submitted.
                            try {
                                val f = File(prompt.file.filePath)
                                if (f.exists()) {
                                    f.delete()
                                }
                                File(prompt.file.filePath).createNewFile()
                            } catch (e: IOException) {
                                context?.alert(R.string.generic_error, R.string.file_error) {
                                    isCancelable = false
                                    okButton {}
                                }?.show()
                                Logger.e(e)
                            }

                            // The skipped flag is set before submitPrompt, so the receiver sees
                            // it.
                            prompt.file.skipped = true
                            promptViewInterface?.submitPrompt(prompt)
                        } else {
                            // This branch runs when the interface refuses further skips. The
                            // prompt stays open and nothing is written.
                            context?.alert(R.string.max_skip_text, R.string.max_skip_reached_title) {
                                okButton {}
                            }?.show()
                            Logger.i("Unable to skip prompt. Already skipped too many prompts." +
                                    "Prompt num: ${prompt.promptNum}. Type: TextInput prompt.")
                        }
                    }

                    // The flag is global on User and is set only when the user confirms, so Cancel
                    // shows the dialog again next time.
                    if (!com.tornevan.handheldamrchina.models.User.isSkipInfoShown) {
                        // With no context the builder is null, no dialog appears and the skip does
                        // not happen.
                        val builder = context?.let { AlertDialog.Builder(it) }
                        builder?.setTitle(R.string.skip_prompt)
                        builder?.setMessage(R.string.skip_prompt_text)
                        builder?.setPositiveButton(R.string.skip) { di, _ ->
                            di.dismiss()
                            com.tornevan.handheldamrchina.models.User.isSkipInfoShown = true
                            dropAndSubmit()
                        }
                        builder?.setNegativeButton(R.string.cancel) { di, _ ->
                            di.dismiss()
                        }
                        builder?.show()
                    } else {
                        dropAndSubmit()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webView?.loadUrl("javascript:sendData(false)") // same callback, but without submitting the prompt
    }

    /**
     * Builds one div per content map, with field ids numbered from 1, while stored input and
     * errors are read by the 0-based index i. For example, three entries give field_1 to field_3
     * with two rules between them. The "desc" text goes into the page without encoding.
     */
    private fun toHTML(prompt: TextInputPrompt): String {
        val htmlBuilder = StringBuilder()

        htmlBuilder.append("<script src='file:///android_asset/text_input.js' type='text/javascript'></script>")
        htmlBuilder.append("<link href='file:///android_asset/text_input.css' rel='stylesheet'>")

        htmlBuilder.append("<div>")

        for ((i, map) in prompt.content.withIndex()) {
            htmlBuilder.append("<div><b>${map["desc"]}</b>")
            val fieldCount = i + 1 // make a 1-based index count
            val fieldName = "field_$fieldCount" // id and name of the form field

            // A map with no "type" gets a plain text input with no line break before it and no
            // earlier value.
            if (map.containsKey("type")) {
                when (map["type"]) {
                    "str", "string", "strings" -> {
                        // A text area shows its content, not a value attribute, so the earlier
                        // answer goes between its tags.
                        htmlBuilder.append("<br/><textarea wrap='soft' rows='2' id='$fieldName' name='$fieldName'>${TextUtils.htmlEncode(prompt.getUserInput(i))}</textarea>")
                        val errHTML = String.format("<p class='errors'>%s</p>", prompt.getError(i)) // Can be any error
                        htmlBuilder.append(errHTML)
                    }
                    "int", "integer" -> {
                        // The earlier input is HTML-encoded, so a quote in it cannot close the
                        // value attribute.
                        htmlBuilder.append("<br/><input type='number' id='$fieldName' name='$fieldName' value='${TextUtils.htmlEncode(prompt.getUserInput(i))}'>")
                        htmlBuilder.append("<p class='errors'>${prompt.getError(i)}</p>")
                    }
                    "float" -> {
                        htmlBuilder.append("<br/><input type='text' id='$fieldName' name='$fieldName' step='0.01' value='${TextUtils.htmlEncode(prompt.getUserInput(i))}'>")
                        htmlBuilder.append("<p class='errors'>${prompt.getError(i)}</p>")
                    }
                    "bool", "boolean" -> {
                        // The box starts checked only when the stored input is exactly "true".
                        val checked = if (prompt.getUserInput(i).equals("true")) "checked" else ""
                        htmlBuilder.append("<span style='margin-left: 10px'>")
                        htmlBuilder.append("<input id='$fieldName' name='$fieldName' type='checkbox' $checked>")
                        htmlBuilder.append("</span>")
                        htmlBuilder.append("<p class='errors'>${prompt.getError(i)}</p>")
                    }
                    "dropdown" -> {
                        @Suppress("UNCHECKED_CAST")
                        val options = map["values"] as ArrayList<String>
                        // An empty or unknown stored value selects the first option. For example,
                        // with options a, b, c, the input "c" gives index 2 and "x" gives 0.
                        // Unlike the other types, the dropdown adds no error paragraph.
                        val selectedIndex = if (prompt.getUserInput(i) == "" || !options.contains(prompt.getUserInput(i)))
                            0
                        else
                            options.indexOf(prompt.getUserInput(i))

                        htmlBuilder.append("<select  id='$fieldName' name='$fieldName'>")
                        // Each choice is encoded, so a quote or a tag in it stays its text.
                        options.map { TextUtils.htmlEncode(it) }.mapIndexed { index, option ->
                            if (index == selectedIndex) {
                                htmlBuilder.append("<option value='$option' selected='selected'>${option}</option>")
                            } else {
                                htmlBuilder.append("<option value='$option'>$option</option>")
                            }
                        }
                        htmlBuilder.append("</select>")
                    }
                    else -> {
                        // An unrecognized type falls back to a plain text input without the
                        // earlier value.
                        htmlBuilder.append("<br/><input type='text' id='$fieldName' name='$fieldName'>")
                        htmlBuilder.append("<p class='errors'>${prompt.getError(i)}</p>")
                    }
                }
            } else {
                htmlBuilder.append("<input type='text' id='$fieldName' name='$fieldName'>")
                htmlBuilder.append("<p class='errors'>${prompt.getError(i)}</p>")
            }

            htmlBuilder.append("</div>")
            // A rule separates entries but is not added after the last one.
            if (i < prompt.content.size - 1)
                htmlBuilder.append("<hr/>")
        }

        htmlBuilder.append("</div>")

        return htmlBuilder.toString()
    }

    /**
     * Added as a Javascript interface to the WebView.
     */
    inner class WebAppInterface(var context: Context?) {

        /**
         * Called by the page's script on the WebView's bridge thread, not the UI thread. jsonData
         * is an array of field values in page order, and submit is the text "true" or "false",
         * read with toBoolean.
         */
        @JavascriptInterface
        fun sendData(jsonData: String, submit: String) {

            try {
                val jsonInputArray = JSONArray(jsonData)

                // Update the prompt data
                for (i in 0 until jsonInputArray.length()) {
                    // With no context, nothing is stored and no messages are set, because the
                    // messages come from resources.
                    context?.let {
                        try {
                            // Each field is stored by its array position, which matches the field_
                            // numbering minus one. Each validation exception becomes a localized
                            // message for that index, with its placeholder filled from the
                            // exception's limit.
                            prompt.setUserInput(i, jsonInputArray.getString(i), submit.toBoolean())
                        } catch (e: InputEmptyException) {
                            prompt.setError(i, it.resources.getString(R.string.input_empty))
                        } catch (e: InvalidFormatException) {
                            // When the exception carries a sample format, it fills #EXAMPLE#.
                            // Otherwise the plain format message is used.
                            if (e.sampleFormat != null) {
                                val err = it.resources.getString(R.string.input_invalid_format_with_sample)
                                prompt.setError(i, err.replace("#EXAMPLE#", e.sampleFormat))
                            } else {
                                prompt.setError(i, it.resources.getString(R.string.input_invalid_format))
                            }
                        } catch (e: IntLessThanMinException) {
                            val err = it.resources.getString(R.string.input_num_less_than_min)
                            prompt.setError(i, err.replace("#MINIMUM#", e.minVal.toString()))
                        } catch (e: IntGreaterThanMaxException) {
                            val err = it.resources.getString(R.string.input_num_greater_than_max)
                            prompt.setError(i, err.replace("#MAXIMUM#", e.maxVal.toString()))
                        } catch (e: FloatLessThanMinException) {
                            val err = it.resources.getString(R.string.input_num_less_than_min)
                            prompt.setError(i, err.replace("#MINIMUM#", e.minVal.toString()))
                        } catch (e: FloatGreaterThanMaxException) {
                            val err = it.resources.getString(R.string.input_num_greater_than_max)
                            prompt.setError(i, err.replace("#MAXIMUM#", e.maxVal.toString()))
                        } catch (e: CharLengthLessThanMinException) {
                            val err = it.resources.getString(R.string.input_length_less_than_min)
                            prompt.setError(i, err.replace("#MINIMUM#", e.minLength.toString()))
                        } catch (e: CharLengthGreaterThanMaxException) {
                            val err = it.resources.getString(R.string.input_length_greater_than_max)
                            prompt.setError(i, err.replace("#MAXIMUM#", e.maxLength.toString()))
                        }
                    }
                }

                // Whatever errors the prompt holds after the loop decide the outcome. Any error
                // stops the submit.
                val errors = prompt.errors

                if (errors.isNotEmpty()) {
                    // Page calls and button changes must run on the UI thread, because this method
                    // runs on the bridge thread. The errors go to the page as a JSON array inside
                    // a quoted script argument.
                    activity?.runOnUiThread {
                        // call the method to update the UI with errors
                        webView?.loadUrl(String.format("javascript:displayErrors('%s')", JSONArray(errors).toString()))
                        btnSubmit.isEnabled = true
                        btnSkip.isEnabled = true
                    }
                } else if (submit.toBoolean()) {
                    activity?.runOnUiThread {
                        try {
                            // The file is written before the flag is cleared and the prompt is
                            // submitted. If writing throws, the alert shows and the prompt is not
                            // submitted.
                            prompt.writeToFile()
                            prompt.file.skipped = false
                            promptViewInterface?.submitPrompt(prompt)
                        } catch (e: Exception) {
                            context?.alert(R.string.generic_error, R.string.file_error) {
                                isCancelable = false
                                okButton {}
                            }?.show()
                            Logger.e(e)
                        }

                    }
                }

            } catch (e: Exception) {
                // This runs on the page's bridge thread; the alert is shown on the UI thread.
                activity?.runOnUiThread {
                    context?.alert(R.string.generic_error, R.string.file_error) {
                        isCancelable = false
                        okButton {}
                    }?.show()
                }
                // A malformed JSON array, or any other failure not caught per field, ends here
                // after the values parsed so far are kept.
                Logger.e(e)
            }
        }
    }

}
