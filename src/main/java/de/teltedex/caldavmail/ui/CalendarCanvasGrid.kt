/*
 * Maps a calendar event to its grid card style, and a visible day count to the font size of event
 * text.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.InvitationAnswer

/**
 * Order decides the style: a declined event stays DECLINED even when shown as free, and FREE beats
 * a tentative answer.
 */
internal fun calendarGridCardStyle(event: CalendarEvent): CalendarGridCardStyle =
    when {
        event.participationStatus == InvitationAnswer.DECLINED ->
            CalendarGridCardStyle.DECLINED
        event.showAs == CalendarShowAs.FREE ->
            CalendarGridCardStyle.FREE
        event.showAs == CalendarShowAs.TENTATIVE || event.participationStatus == InvitationAnswer.TENTATIVE ->
            CalendarGridCardStyle.TENTATIVE
        else ->
            CalendarGridCardStyle.BUSY
    }

/**
 * Six days gives 10.5f; zero, negative counts and counts above ten all fall to 8f.
 */
internal fun calendarGridEventFontSize(dayCount: Int): Float =
    when {
        dayCount == 1 -> 16f
        dayCount == 2 -> 15f
        dayCount in 3..4 -> 13f
        dayCount in 5..7 -> 10.5f
        dayCount in 8..10 -> 9f
        else -> 8f
    }
