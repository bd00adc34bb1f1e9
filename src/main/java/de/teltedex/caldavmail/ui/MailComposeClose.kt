/*
 * Holds an optional close callback; null means no close handler is registered.
 */
package de.teltedex.caldavmail.ui

internal class MailComposeClose {
    var request: (() -> Unit)? = null
}
