/*
 * Carries an invitation preview's visible events, stored matches and ready/failed flags; defaults
 * mean nothing loaded yet.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class InvitationPreviewData(
    val events: List<CalendarEvent> = emptyList(),
    val ready: Boolean = false,
    val failed: Boolean = false,
    val stored: List<CalendarEvent> = emptyList(),
)
