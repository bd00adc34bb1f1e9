/*
 * Holds an optional suspend reader for the current editor body, null until assigned.
 */
package de.teltedex.caldavmail.ui

internal class MailEditorSnapshot {
    var read: (suspend () -> MailEditorBody)? = null
}
