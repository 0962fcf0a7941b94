/*
 * Inflates the about layout, fills the version line by formatting the build version from
 * DeviceUtilities into the about_version string, and gives the screen a toolbar with a back arrow.
 * The toolbar is either the hosting activity's or one this fragment inserts at the top of its own
 * layout, so the screen works in activities with or without one.
 */
package com.tornevan.handheldamrchina.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.utilities.DeviceUtilities

/**
 * Shows the app's name and version, opened from Settings.
 */
class AboutViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.about, container, false) as ViewGroup
        // The about_layout view must be a LinearLayout, since setupToolbar takes one and inserts
        // into it.
        setupToolbar(view.findViewById(R.id.about_layout))
        view.findViewById<TextView>(R.id.aboutVersion).text =
            getString(R.string.about_version, DeviceUtilities.getAppBuildVersion(view.context))
        return view
    }

    // Uses the activity's toolbar, or adds a new one to the layout if the activity has none
    private fun setupToolbar(container: LinearLayout) {
        // activity!! requires the fragment to be attached, which holds while onCreateView runs.
        var toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar == null) {
            toolbar = Toolbar(context)
            toolbar.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            toolbar.setTitleTextColor(resources.getColor(R.color.whiteOpaque))
            toolbar.visibility = View.VISIBLE
            // Index 0 places the new toolbar above everything else in the layout.
            container.addView(toolbar, 0)
        }
        toolbar.setTitle(R.string.about)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            // Returns to the previous back-stack entry; with an empty back stack the call does
            // nothing.
            activity!!.supportFragmentManager.popBackStack()
        }
    }
}
