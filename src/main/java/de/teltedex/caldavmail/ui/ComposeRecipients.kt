/*
 * Finds the comma-separated recipient entry under a collapsed caret for autocomplete, ignoring
 * commas inside quotes or angle brackets.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.text.input.TextFieldValue

internal fun recipientToken(value: TextFieldValue): RecipientToken? {
    if (!value.selection.collapsed) return null
    val text = value.text
    val caret = value.selection.start
    var start = 0
    var end = text.length
    var quoted = false
    var escaped = false
    var angleAddress = false
    // Example: "ab, cd" with the caret at 5 sets start to 3 at the comma and keeps end at 6.
    // Trimming moves start to 4, giving RecipientToken(4, 6, "cd").
    for (index in text.indices) {
        val character = text[index]
        when {
            escaped -> escaped = false
            quoted && character == '\\' -> escaped = true
            character == '"' -> quoted = !quoted
            !quoted && character == '<' -> angleAddress = true
            !quoted && character == '>' -> angleAddress = false
            !quoted && !angleAddress && character == ',' -> {
                if (index >= caret) {
                    end = index
                    break
                }
                start = index + 1
            }
        }
    }
    while (start < end && text[start].isWhitespace()) start++
    while (end > start && text[end - 1].isWhitespace()) end--
    val token = text.substring(start, end)
    // An entry with angle brackets already holds an address, so no suggestion is offered.
    if ('<' in token || '>' in token) return null
    val query = token.trim('"').trim()
    // Queries shorter than two characters return null.
    return if (query.length >= 2) RecipientToken(start, end, query) else null
}
