/*
 * Builds the settings screen, with a toolbar, an About entry and a switch for mobile-data use.
 * onCreateView inflates the layout and hands its settings_layout LinearLayout to setupToolbar.
 * setupToolbar reuses the activity's toolbar if there is one, or else adds its own, and wires its
 * back arrow to pop the fragment back stack. The switch reads and writes the setting through User.
 */
package com.tornevan.handheldamrchina.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.models.User

class SettingsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val layout = inflater.inflate(R.layout.settings, container, false) as ViewGroup
        // The view with id settings_layout must be a LinearLayout, because that is the type
        // setupToolbar expects.
        setupToolbar(layout.findViewById(R.id.settings_layout))

        layout.findViewById<TextView>(R.id.settingsAboutBtn).setOnClickListener {
            // Adding to the back stack lets Back, or the toolbar arrow, return here; if the
            // fragment is detached, the safe calls make this do nothing.
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.view_container, AboutViewFragment())
                ?.addToBackStack(null)
                ?.commit()
        }

        layout.findViewById<Switch>(R.id.mobileDataSwitch).also {
            // The initial state is set before the listener is attached, so loading the stored
            // value does not write it back.
            it.isChecked = User.isMobileDataAllowed()
            it.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    User.allowMobileData()
                } else if (!checked) {
                    User.disallowMobileData()
                }
            }
        }
        return layout
    }

    private fun setupToolbar(container: LinearLayout) {
        // Throws if the fragment is not attached to an activity.
        var toolbar: Toolbar? = activity!!.findViewById(R.id.toolbar)
        if (toolbar == null) {
            toolbar = Toolbar(context)
            toolbar.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            toolbar.setTitleTextColor(resources.getColor(R.color.whiteOpaque))
            toolbar.visibility = View.VISIBLE
            // Index 0 places the created toolbar above the rest of the settings content.
            container.addView(toolbar, 0)
        }
        toolbar.setTitle(R.string.menu_settings)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            activity!!.supportFragmentManager.popBackStack()
        }

    }
}
