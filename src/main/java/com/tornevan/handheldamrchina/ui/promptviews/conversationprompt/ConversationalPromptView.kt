/*
 * Hosts a conversation prompt as a two-page pager: a recording tab and a history tab, both child
 * fragments that call back into this class through its two interfaces. onCreate must run first,
 * because it casts the prompt from promptViewInterface to ConversationPrompt, and every interface
 * method reads that lateinit field. Adding or deleting a file changes the prompt and then calls
 * notifyDataSetChanged, which makes the pager rebuild both pages from the updated prompt, because
 * getItemPosition returns POSITION_NONE. Submitting asks for confirmation in a dialog, calls
 * submitFiles on the prompt and hands the prompt back to promptViewInterface.
 */
package com.tornevan.handheldamrchina.ui.promptviews.conversationprompt

import android.app.AlertDialog
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.models.prompts.ConversationFile
import com.tornevan.handheldamrchina.models.prompts.ConversationPrompt
import com.tornevan.handheldamrchina.ui.promptviews.PromptView
import org.jetbrains.anko.alert

/**
 * Page count returned by getCount; it must match the positions handled in getItem and
 * getPageTitle.
 */
private const val TOTAL_TABS = 2

class ConversationalPromptView : PromptView(), RecordingTab.RecordingInterface,
        ConvoHistoryTab.ConversationHistoryInterface {
    override fun onButtonPressed(v: View) {
    }

    override var webView: WebView? = null
    private lateinit var adapter: TabAdapter
    private lateinit var viewPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prompt = promptViewInterface?.prompt as ConversationPrompt
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView: ViewGroup? =
                inflater.inflate(R.layout.fragment_prompt_conversation, container, false) as ViewGroup

        // The child fragment manager makes the tabs children of this fragment, so RecordingTab can
        // reach this class as its parentFragment.
        val fm = childFragmentManager
        adapter = TabAdapter(fm)

        //Tab Layout
        viewPager = rootView!!.findViewById(R.id.pager)
        viewPager.adapter = adapter

        val tabLayout: TabLayout = rootView.findViewById(R.id.tab_layout)
        tabLayout.setupWithViewPager(viewPager)

        return rootView
    }

    override fun getRecordingPath(): String
        = prompt.tempPath

    override fun getPromptText(): String
        = prompt.content

    override fun getFiles(): List<ConversationFile>
        = prompt.files

    override fun addFile(recordingPath: String, speakerNum: Int, duration: Long?, rms: Double?) {
        prompt.addFile(recordingPath, speakerNum, duration, rms)
        adapter.notifyDataSetChanged()
    }

    override fun deleteFile(index: Int) {
        prompt.removeFile(index)
        adapter.notifyDataSetChanged()
    }

    private lateinit var prompt: ConversationPrompt

    /**
     * Submit-all is offered once the prompt holds at least one file; RecordingTab checks this each
     * time it redraws its buttons.
     */
    override fun allowSubmitAll() = prompt.files.size > 0

    override fun submitAll() {
        context?.let {
            // The empty button handlers only make the dialog create the buttons. The real
            // listeners are set in the show listener, where getButton can return them, and
            // replacing them stops the dialog from closing itself on a tap.
            val dialog: AlertDialog = it.alert(R.string.confirm_submit_text) {
                title = getString(R.string.confirm_submit)
                positiveButton(R.string.submit) { }
                negativeButton(R.string.cancel) { }
                isCancelable = false
            }.build() as AlertDialog

            // Set the dialogue's callbacks
            dialog.setOnShowListener {
                // Get the buttons
                val btnPositive: Button = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                val btnNegative: Button = it.getButton(AlertDialog.BUTTON_NEGATIVE)
                btnPositive.setOnClickListener {
                    // Both buttons are disabled before submitting, so a second tap cannot submit
                    // the prompt twice.
                    btnPositive.isEnabled = false
                    btnNegative.isEnabled = false
                    prompt.submitFiles()

                    //Stop interaction
                    dialog.dismiss()

                    //submitPrompt
                    promptViewInterface?.submitPrompt(prompt)

                }

                btnNegative.setOnClickListener {
                    dialog.dismiss()
                }
            }

            dialog.show()
        }
    }

    /**
     * The new size is also applied to the recording tab's prompt WebView; the safe cast leaves it
     * unchanged when the first child fragment is not a RecordingTab.
     */
    override fun zoomIn(): Int {
        val size = super.zoomIn()
        (childFragmentManager.fragments[0] as? RecordingTab)?.webView?.settings?.textZoom = size
        return size
    }

    override fun zoomOut(): Int {
        val size = super.zoomOut()
        (childFragmentManager.fragments[0] as? RecordingTab)?.webView?.settings?.textZoom = size
        return size
    }

    inner class TabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * POSITION_NONE makes notifyDataSetChanged treat every page as changed, so each tab's view
         * is created again from the current prompt.
         */
        override fun getItemPosition(obj: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        /**
         * Page 0 records and page 1 shows the history; any other position throws.
         */
        override fun getItem(i: Int): Fragment {
            return when (i) {
                0 -> RecordingTab()
                1 -> ConvoHistoryTab()

                else -> throw Exception()
            }
        }

        override fun getPageTitle(page: Int): CharSequence? {
            when (page) {
                0 -> return "Record Conversation"
                1 -> return "History"
                else -> throw Exception()
            }
        }

        override fun getCount(): Int {
            return TOTAL_TABS
        }

    }
}
