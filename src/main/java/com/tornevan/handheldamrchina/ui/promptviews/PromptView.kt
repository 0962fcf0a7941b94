/*
 * Base fragment for prompt screens: clicks pass through a debounce in onClick before reaching the
 * subclass's onButtonPressed, and the hosting context must implement PromptViewInterface, which is
 * held from onAttach to onDetach. Zoom steps change the text zoom of the web view that the
 * subclass supplies.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.content.Context
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.view.View
import android.webkit.WebView

import com.tornevan.handheldamrchina.models.prompts.Prompt
import com.tornevan.handheldamrchina.utilities.DeviceUtilities

abstract class PromptView : Fragment(), View.OnClickListener, ZoomControlListener {

    var promptViewInterface: PromptViewInterface? = null
        protected set
    /**
     * Time of the last accepted click on the elapsed-realtime clock. Ignored clicks do not update
     * it, so taps at 0, 100, 200 and 300 ms pass only the first and the last.
     */
    private var mLastClickTime: Long = 0

    /**
     * The value is kept even while webView is null, so later zoom steps start from the changed
     * value.
     */
    private var zoom = ZoomControlListener.DEFAULT_TEXT_ZOOM

    // Subclasses must implement this method to perform appropriate actions
    // given the view that was clicked
    abstract fun onButtonPressed(buttonView: View)

    override fun onClick(v: View) {
        // Ignore clicks within 300 ms of the previous one
        if (SystemClock.elapsedRealtime() - mLastClickTime < 300) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        onButtonPressed(v)
    }

    abstract var webView: WebView?

    override fun onAttach(context: Context) {
        super.onAttach(context)
        DeviceUtilities.logDeviceExtraInfo(context)
        if (context is PromptViewInterface) {
            promptViewInterface = context
        } else {
            // Attaching to a host without the interface fails at once here, not at a later use of
            // promptViewInterface.
            throw RuntimeException("$context must implement PromptViewInterface")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detach the property is null, so code running later must handle a missing host.
        promptViewInterface = null
    }

    override fun zoomIn(): Int {
        zoom += 5
        webView?.settings?.textZoom = zoom
        // Returns the new zoom: from 100, zoomIn gives 105 and a following zoomOut gives 100
        // again.
        return zoom
    }

    override fun zoomOut(): Int {
        zoom -= 5
        webView?.settings?.textZoom = zoom
        return zoom
    }

    interface PromptViewInterface {
        val prompt: Prompt
        fun submitPrompt(prompt: Prompt)
        fun allowSkipping(): Boolean
        fun abort(reason: AbortReason, clearData: Boolean)
    }
}
