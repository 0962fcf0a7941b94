package com.tornevan.handheldamrchina.ui

import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tornevan.handheldamrchina.R

/**
 * Shown after a login. On accept a worker goes on to the project list; a PIN user's script is
 * downloaded, the user logged in and the session started through ProjectFragment.downloadScript,
 * the same way as for a worker's dynamic project.
 */
class LegalAgreementFragment : ProjectFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_legal_agreement, container, false)
        v.findViewById<AppCompatButton>(R.id.legal_agreement_accept).setOnClickListener { accept() }
        return v
    }

    private fun accept() {
        // newInstance always sets the arguments; a fragment built another way would throw here.
        val args = arguments!!
        // Only a worker login passes a worker id; a PIN login leaves it null.
        if (args.getString("workerId") != null) {
            // Replaced without a back-stack entry, so back does not return to the agreement.
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.view_container, ProjectFragment.newInstance(1))
                ?.commit()
        } else {
            // Each !! expects a PIN login to have passed all eight values; a missing one throws
            // here, before any download starts.
            downloadScript(args.getString("pin")!!,
                args.getString("projectId")!!,
                args.getString("projectNum")!!,
                args.getString("projectName")!!,
                args.getString("scriptUrl")!!,
                args.getString("email")!!,
                args.getString("language")!!,
                args.getString("bluetooth")!!)
        }
    }

    companion object {
        /**
         * A PIN login passes its session's values; a worker login passes only the email and the
         * worker id.
         */
        @JvmStatic
        fun newInstance(email: String, pin: String? = null, projectId: String? = null, projectNum: String? = null, projectName: String? = null,
                        scriptUrl: String? = null, language: String? = null, bluetooth: String? = null, workerId: String? = null) =
            LegalAgreementFragment().apply {
                // Null values are stored too, so getString gives null for them, which is how
                // accept tells the two logins apart.
                arguments = Bundle().apply {
                    putString("email", email)
                    putString("pin", pin)
                    putString("projectId", projectId)
                    putString("projectNum", projectNum)
                    putString("projectName", projectName)
                    putString("scriptUrl", scriptUrl)
                    putString("language", language)
                    putString("bluetooth", bluetooth)
                    putString("workerId", workerId)
                }
            }
    }
}
