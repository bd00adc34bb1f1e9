/*
 * Holds editor content as plain text plus an optional HTML form.
 */
package de.teltedex.caldavmail.ui

internal data class MailEditorBody(
    val text: String,
    val html: String? = null,
)
