/*
 * Marks the span from start up to end of a text field holding a partial recipient query and swaps
 * that span for a chosen address.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

data class RecipientToken(val start: Int, val end: Int, val query: String) {
    fun replace(value: TextFieldValue, address: String): TextFieldValue {
        val text = value.text.replaceRange(start, end, address)
        return TextFieldValue(text = text, selection = TextRange(start + address.length))
    }
}
