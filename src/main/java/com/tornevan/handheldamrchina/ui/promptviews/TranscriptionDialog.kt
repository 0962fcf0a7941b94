/*
 * Builds a dialog where the user enters a transcription, either as free text or by choosing from a
 * dropdown, then hands the result to the target fragment. The arguments bundle written by
 * newInstance is read by parseArgs at the start of onCreateDialog, and onCreateDialog then sets up
 * the views for the chosen mode. In text mode, recognized speech from AudioToTextHelper arrives
 * through onAudioRecognized. It is then either shown as a full prediction the user can copy, or
 * turned into word suggestions for the text box. Pressing OK reads the result through a
 * mode-specific lambda and sends it to OnSubmitTxListener, with an empty result sent as null.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.widget.ArrayAdapter
import android.widget.MultiAutoCompleteTextView
import android.widget.Spinner
import android.widget.TextView
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.models.prompts.TxPredictionType
import com.tornevan.handheldamrchina.models.prompts.TxType
import com.tornevan.handheldamrchina.utilities.audio.AudioToTextHelper
import com.tornevan.handheldamrchina.utilities.audio.SpaceTokenizer

class TranscriptionDialog : DialogFragment(), AudioToTextHelper.AsrCallback {

    // Default text in text box
    private var tx: String = ""

    /**
     * Set by parseArgs; any type string other than the dropdown value falls back to TEXT.
     */
    private var txType: TxType = TxType.TEXT
    private var enablePrediction: Boolean = false
    private var predictedTx = ""
    /**
     * Null when the argument is missing or unknown, in which case updatePredictedTx changes no
     * views.
     */
    private var predictionType: TxPredictionType? = null
    /**
     * Choices for the dropdown mode; the dialog puts a blank entry in front of them.
     */
    private var txValues: ArrayList<String>? = null

    /**
     * The view fields stay null until onCreateDialog inflates the layout, so before that
     * updatePredictedTx only stores the text.
     */
    private var tvPredictedTx: TextView? = null
    private var btnCopyTx: AppCompatButton? = null
    private var editTextTx: MultiAutoCompleteTextView? = null
    private var dropdownTx: Spinner? = null

    /**
     * Implemented by the target fragment; it receives null instead of an empty string.
     */
    interface OnSubmitTxListener {
        fun onSubmitTx(tx: String?)
    }

    /**
     * Recognition results can arrive while the dialog is open and refresh the prediction in place.
     */
    override fun onAudioRecognized(predictedTx: String?) {
        updatePredictedTx(predictedTx)
    }

    /**
     * Stores the prediction in every mode but touches views only in text mode. For example, with
     * full prediction, "hello world" is shown and enables the copy button, while null or "" shows
     * "Not Available." and disables it.
     */
    private fun updatePredictedTx(predictedTx: String?) {
        this.predictedTx = predictedTx ?: ""
        if (txType == TxType.TEXT) {
            when (predictionType) {
                TxPredictionType.FULL_PREDICTION -> {
                    val isAvailable = predictedTx?.isNotEmpty() == true
                    val predictionText = if (isAvailable) predictedTx else "Not Available."
                    tvPredictedTx?.text = predictionText
                    btnCopyTx?.isEnabled = isAvailable
                }

                // The suggestion adapter is rebuilt on each result, so only the words of the
                // latest prediction are offered.
                TxPredictionType.AUTO_COMPLETE -> {
                    editTextTx?.context?.let { ctxt ->
                        editTextTx?.setAdapter(
                            ArrayAdapter(
                                ctxt,
                                android.R.layout.simple_dropdown_item_1line,
                                tokenize(predictedTx ?: "")
                            )
                        )
                    }
                    // SpaceTokenizer to distinguish each word from a series of words
                    editTextTx?.setTokenizer(SpaceTokenizer())
                }

                else -> {}
            }
        }
    }

    /**
     * The layout is inflated with a null root because a dialog view has no parent yet.
     */
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Parse arguments
        parseArgs(arguments)
        // Dialog
        val builder = AlertDialog.Builder(context)
        val inflater = activity?.layoutInflater
        val dialogView = inflater?.inflate(R.layout.fragment_transcription, null)
        tvPredictedTx = dialogView?.findViewById(R.id.tv_predicted_tx_content)
        btnCopyTx = dialogView?.findViewById(R.id.btn_copy_tx)
        editTextTx = dialogView?.findViewById(R.id.et_tx)
        dropdownTx = dialogView?.findViewById(R.id.dropdown_tx)

        val tvPredictedTxTitle = dialogView?.findViewById<TextView>(R.id.tv_predicted_tx_title)
        val tvTx = dialogView?.findViewById<TextView>(R.id.tv_tx_title)
        // Stays null for any mode other than TEXT or DROPDOWN, and then OK submits null.
        var getResult: (() -> String)? = null

        // The target fragment must implement OnSubmitTxListener, or this cast throws
        // ClassCastException.
        val listener = targetFragment as OnSubmitTxListener

        when (txType) {
            TxType.TEXT -> {
                dropdownTx?.visibility = View.GONE
                editTextTx?.setText(tx)
                // Puts the cursor after the saved text so typing continues at its end.
                editTextTx?.setSelection(editTextTx?.text?.length ?: 0)
                editTextTx?.requestFocus()
                getResult = { getSubmitResultForTextType() }

                if (enablePrediction) {
                    if (predictionType == TxPredictionType.FULL_PREDICTION) {
                        // The copy button replaces the typed text with whatever the prediction
                        // view shows.
                        btnCopyTx?.setOnClickListener {
                            editTextTx?.setText(tvPredictedTx?.text?.toString())
                            editTextTx?.setSelection(editTextTx?.text?.length ?: 0)
                            editTextTx?.requestFocus()
                        }
                    } else {
                        // Outside full prediction the prediction panel is hidden, and any
                        // suggestions come only through the text box.
                        tvPredictedTxTitle?.visibility = View.GONE
                        tvPredictedTx?.visibility = View.GONE
                        tvTx?.visibility = View.GONE
                        btnCopyTx?.visibility = View.GONE
                    }
                    // Applies the prediction passed in the arguments, so it shows before any
                    // recognition callback.
                    updatePredictedTx(predictedTx)
                } else {
                    tvPredictedTxTitle?.visibility = View.GONE
                    tvPredictedTx?.visibility = View.GONE
                    tvTx?.visibility = View.GONE
                    btnCopyTx?.visibility = View.GONE
                }
            }

            TxType.DROPDOWN -> {
                tvPredictedTxTitle?.visibility = View.GONE
                tvPredictedTx?.visibility = View.GONE
                tvTx?.visibility = View.GONE
                editTextTx?.visibility = View.GONE
                btnCopyTx?.visibility = View.GONE

                dropdownTx?.let { spinner ->
                    val allTx: ArrayList<String> = arrayListOf("").apply {
                        this.addAll(txValues ?: ArrayList())
                    }
                    val adapter = ArrayAdapter(
                        spinner.context,
                        android.R.layout.simple_spinner_dropdown_item,
                        allTx
                    )
                    dropdownTx?.adapter = adapter
                    val defaultIndex = allTx.indexOf(tx)
                    dropdownTx?.setSelection(defaultIndex)
                }

                getResult = { getSubmitResultForDropdownType() }
            }

            else -> {}
        }

        // Back and outside touches do not close the dialog, so only OK or Cancel ends it.
        isCancelable = false
        val dialog = builder.setView(dialogView)
            .setTitle(getString(R.string.transcription))
            .setPositiveButton(R.string.ok) { _, _ ->
                val txToSubmit = getResult?.invoke()
                // An empty result becomes null, so "" and no answer reach the listener the same
                // way.
                listener.onSubmitTx(txToSubmit?.ifEmpty { null })
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .create()
        dialog.window?.attributes?.windowAnimations = R.style.TxDialogAnimation
        return dialog
    }

    private fun parseArgs(args: Bundle?) {
        tx = args?.getString(ARG_TX) ?: ""
        txType = when (args?.getString(ARG_TX_TYPE)) {
            TxType.DROPDOWN.value -> TxType.DROPDOWN
            else -> TxType.TEXT
        }
        // getBoolean already returns false for a missing key; the elvis only covers a null bundle.
        enablePrediction = args?.getBoolean(ARG_ENABLE_PREDICTION) ?: false
        predictedTx = args?.getString(ARG_PREDICTED_TX) ?: ""
        predictionType = when (args?.getString(ARG_PREDICTION_TYPE)) {
            TxPredictionType.FULL_PREDICTION.value -> TxPredictionType.FULL_PREDICTION
            TxPredictionType.AUTO_COMPLETE.value -> TxPredictionType.AUTO_COMPLETE
            else -> null
        }
        // A missing list becomes empty, so the dropdown then holds only the blank entry.
        txValues = args?.getStringArrayList(ARG_TX_VALUES) ?: ArrayList()
    }

    /**
     * Splits on single spaces and drops trailing empty pieces, so "good day " gives ["good",
     * "day"], while "a  b" keeps an empty middle token.
     */
    private fun tokenize(predictedTx: String): ArrayList<String> {
        val tokens = predictedTx.split(" ").dropLastWhile { it.isEmpty() }
        return ArrayList(tokens)
    }

    private fun getSubmitResultForTextType(): String {
        // Trims both ends of every character up to and including the space, control characters
        // among them.
        return editTextTx?.text.toString().trim { it <= ' ' }
    }

    private fun getSubmitResultForDropdownType(): String {
        return dropdownTx?.selectedItem?.toString() ?: ""
    }

    companion object {
        private const val ARG_TX = "tx"
        private const val ARG_TX_TYPE = "tx_type"
        private const val ARG_ENABLE_PREDICTION = "enable_prediction"
        private const val ARG_PREDICTED_TX = "predicted_tx"
        private const val ARG_PREDICTION_TYPE = "prediction_type"
        private const val ARG_TX_VALUES = "tx_values"

        /**
         * The values list is copied into an ArrayList because the bundle stores only that type. It
         * is left out when null, and parseArgs then reads an empty list.
         */
        fun newInstance(
            savedTx: String? = null,
            enablePrediction: Boolean = false,
            predictedTx: String? = null,
            txValues: List<String>? = null,
            txType: String = TxType.TEXT.value,
            predictionType: String? = null
        ): TranscriptionDialog {
            return TranscriptionDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_TX, savedTx)
                    putString(ARG_TX_TYPE, txType)
                    putBoolean(ARG_ENABLE_PREDICTION, enablePrediction)
                    putString(ARG_PREDICTED_TX, predictedTx)
                    putString(ARG_PREDICTION_TYPE, predictionType)
                    if (txValues != null) {
                        putStringArrayList(ARG_TX_VALUES, ArrayList(txValues))
                    }
                }
            }
        }
    }
}
