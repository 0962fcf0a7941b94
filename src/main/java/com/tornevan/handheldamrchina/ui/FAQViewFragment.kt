/*
 * Inflates the FAQ layout and sets up a toolbar titled FAQ with a back arrow. If the hosting
 * activity has its own toolbar that one is retitled; otherwise a new one is inserted at the top of
 * this fragment's layout.
 */
package com.tornevan.handheldamrchina.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.tornevan.handheldamrchina.R

/**
 * Shows the frequently asked questions, opened from Help and feedback.
 */
class FAQViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.faq, container, false) as ViewGroup
        // The faq_layout view must be a LinearLayout, the type setupToolbar inserts into.
        setupToolbar(view.findViewById(R.id.faq_layout))
        return view
    }

    // Uses the activity's toolbar, or adds a new one to the layout if the activity has none
    private fun setupToolbar(container: LinearLayout) {
        // Needs an attached fragment because of activity!!, which is the case during onCreateView.
        var toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar == null) {
            toolbar = Toolbar(context)
            toolbar.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            toolbar.setTitleTextColor(resources.getColor(R.color.whiteOpaque))
            toolbar.visibility = View.VISIBLE
            // Inserted first so it sits above the FAQ content.
            container.addView(toolbar, 0)
        }
        toolbar.setTitle(R.string.faq)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            // Goes back one back-stack entry; nothing happens when the back stack is empty.
            activity!!.supportFragmentManager.popBackStack()
        }
    }
}
