/*
 * Turns one event into shareable calendar-file bytes by writing a single-event calendar file and
 * encoding its text as UTF-8.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.writeCalendarFile

import kotlin.collections.listOf
import kotlin.text.encodeToByteArray

internal class CalendarFileBytes(
    private val shareEvent: CalendarEvent,
) {
    fun bytes(): ByteArray = writeCalendarFile(listOf(shareEvent)).encodeToByteArray()
}
