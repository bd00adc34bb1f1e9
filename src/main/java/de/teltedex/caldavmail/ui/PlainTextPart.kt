/*
 * Holds a piece of text with an optional link target.
 */
package de.teltedex.caldavmail.ui

internal data class PlainTextPart(
    val text: String,
    val url: String? = null
)
