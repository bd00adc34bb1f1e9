/*
 * Looks up the matching occurrence of an event through the reader, using the option's calendar; a
 * null result comes straight from the reader.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent

internal suspend fun findEventOccurrence(
    reader: AccountCalendarEventReader,
    account: AccountDraft,
    option: AccountCalendarOption,
    event: CalendarEvent,
): CalendarEvent? = reader.findOccurrence(account, option.calendar, event)
