// Stand-in for Anko's dialog helpers (org.jetbrains.anko: alert, AlertBuilder, okButton,
// indeterminateProgressDialog), which no registry here serves. Only the members the app calls,
// written from its callers; they build and show Android's own AlertDialog and ProgressDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Collects an alert's title, cancelability and buttons; build() makes the android.app.AlertDialog,
 * show() makes and shows it. A button's handler gets the dialog, which closes after the click.
 */
class AlertBuilder<D : DialogInterface>(context: Context) {
    internal val builder = AlertDialog.Builder(context)

    var title: CharSequence? = null
        set(value) {
            field = value
            builder.setTitle(value)
        }

    var isCancelable: Boolean = true
        set(value) {
            field = value
            builder.setCancelable(value)
        }

    fun positiveButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    @Suppress("UNCHECKED_CAST")
    fun build(): D = builder.create() as D

    fun show(): D = build().also { (it as AlertDialog).show() }
}

/** An OK button (android.R.string.ok) that runs [onClicked]. */
fun AlertBuilder<*>.okButton(onClicked: (dialog: DialogInterface) -> Unit) =
        positiveButton(android.R.string.ok, onClicked)

/** An alert with the string resources [message] and [title]; [init] adds its buttons and options. */
fun Context.alert(message: Int, title: Int? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> =
        AlertBuilder<DialogInterface>(this).apply {
            builder.setMessage(message)
            if (title != null) this.title = getText(title)
            init?.invoke(this)
        }

/** A spinning progress dialog with [message], not yet shown. */
fun Context.indeterminateProgressDialog(message: CharSequence): ProgressDialog =
        ProgressDialog(this).apply {
            // Not shown here; Anko's progress dialog helpers show the dialog they return.
            isIndeterminate = true
            setMessage(message)
        }

/** A spinning progress dialog with the string resource [message], not yet shown. */
fun Context.indeterminateProgressDialog(message: Int): ProgressDialog = indeterminateProgressDialog(getText(message))
