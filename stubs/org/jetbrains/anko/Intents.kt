// Stand-in for Anko's intentFor (org.jetbrains.anko), which no registry here serves. Written from
// its callers: an explicit Intent for the component T, carrying the given pairs as extras (the
// callers pass Int values).
package org.jetbrains.anko

import android.content.Context
import android.content.Intent

/**
 * Only Int extras are taken, where Anko's intentFor accepts pairs of any value type an Intent can
 * carry.
 */
inline fun <reified T : Any> Context.intentFor(vararg extras: Pair<String, Int>): Intent =
        Intent(this, T::class.java).apply {
            for ((name, value) in extras) putExtra(name, value)
        }
