/*
 * Wraps a single read flag for a pending mail.
 */
package de.teltedex.caldavmail.ui

internal class PendingMailRead internal constructor(
    val read: Boolean,
)
