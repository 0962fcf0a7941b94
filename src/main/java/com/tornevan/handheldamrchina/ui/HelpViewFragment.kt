/*
 * Shows a help screen with two rows, FAQ and Contact Us, and opens the matching screen when a row
 * is tapped. newInstance stores the project ID, pin and email as arguments, and onItemTapped reads
 * them back to pass on to the contact screen. onCreateView inflates the layout, sets up the
 * toolbar and attaches the list adapter, which is given this fragment. Each screen change replaces
 * the content of view_container and is added to the back stack, which the toolbar's back arrow
 * pops.
 */
package com.tornevan.handheldamrchina.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import com.tornevan.handheldamrchina.R

/**
 * A simple [Fragment] subclass.
 * Use the [HelpViewFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HelpViewFragment : Fragment() {

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment
         *
         * @return A new instance of fragment HelpViewFragment.
         */
        fun newInstance(projectID: String?, pin: String?, email: String?): HelpViewFragment {
            val fragment = HelpViewFragment()
            // Arguments are attached only when both projectID and pin are present, and email may
            // be null; otherwise Contact Us later receives three nulls.
            if (projectID != null && pin != null) {
                val bundle = Bundle()
                bundle.putString("projectID", projectID)
                bundle.putString("pin", pin)
                bundle.putString("email", email)
                fragment.arguments = bundle
            }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val helpFeedbackView = inflater.inflate(R.layout.help_and_feedback, container, false) as ViewGroup

        setupToolbar(helpFeedbackView.findViewById(R.id.help_and_feedback_layout) as LinearLayout)

        val listView = helpFeedbackView.findViewById(R.id.helpFeedbackList) as ListView
        // icons and titles are matched by index, and that index is the position onItemTapped
        // expects: 0 is FAQ and 1 is Contact Us.
        val icons = intArrayOf(R.drawable.ic_help_black_24dp, R.drawable.ic_feedback_black_24dp)
        val titles = arrayOf("FAQ", "Contact Us")
        // Without an attached context the list gets no adapter and stays empty.
        context?.let {
            listView.adapter = ListRowAdapter(it, this, icons, titles)
        }
        return helpFeedbackView
    }

    fun onItemTapped(position: Int) {
        // Any position other than 0 opens Contact Us.
        when (position) {
            0 -> {
                this@HelpViewFragment.activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, FAQViewFragment())?.addToBackStack(null)?.commit()
            }
            else -> {
                var projectID: String? = null
                var pin: String? = null
                var email: String? = null
                // With no arguments, as when newInstance got a null projectID or pin, all three
                // values stay null.
                val bundle = this.arguments
                if (bundle != null) {
                    projectID = bundle.getString("projectID")
                    pin = bundle.getString("pin")
                    email = bundle.getString("email")
                }
                activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, ContactUsViewFragment.newInstance(projectID, pin, email))?.addToBackStack(null)?.commit()
            }
        }
    }

    // Uses the activity's toolbar, or adds a new one to the layout if the activity has none
    private fun setupToolbar(helpFeedbackLayout: LinearLayout) {
        // activity!! throws if the fragment is not attached to an activity.
        var toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar == null) {
            toolbar = Toolbar(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                setBackgroundColor(this@HelpViewFragment.resources.getColor(R.color.colorPrimary))
                setTitleTextColor(this@HelpViewFragment.resources.getColor(R.color.whiteOpaque))
                visibility = View.VISIBLE
            }
            // Index 0 places the new toolbar above the list.
            helpFeedbackLayout.addView(toolbar, 0)
        }
        toolbar.setTitle(R.string.menu_help_feedback)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // Back pops the most recent transaction on the activity's fragment back stack.
        toolbar.setNavigationOnClickListener {
            activity!!.supportFragmentManager.popBackStack()
        }
    }
}
