/*
 * Pairs an optional notes account availability value with a flag marking failure.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NotesAccountAvailability

internal data class NotesAccountAvailabilityState(
    val value: NotesAccountAvailability? = null,
    val failed: Boolean = false
)
