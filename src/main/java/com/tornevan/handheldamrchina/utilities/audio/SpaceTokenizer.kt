package com.tornevan.handheldamrchina.utilities.audio

import android.widget.MultiAutoCompleteTextView

/**
 * Splits the text box into words at spaces, so each word is completed on its own, and ends a
 * chosen word with a space.
 */
class SpaceTokenizer : MultiAutoCompleteTextView.Tokenizer {

    override fun findTokenStart(text: CharSequence, cursor: Int): Int {
        var i = cursor
        // Walks back to just after the previous space, e.g. "a bc" with the cursor at 4 gives 2.
        while (i > 0 && text[i - 1] != ' ') {
            i--
        }
        return i
    }

    override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
        var i = cursor
        while (i < text.length && text[i] != ' ') {
            i++
        }
        return i
    }

    override fun terminateToken(text: CharSequence): CharSequence {
        // Text already ending in a space is returned as is, so no double space.
        return if (text.endsWith(" ")) text else "$text "
    }
}
