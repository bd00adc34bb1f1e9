/*
 * Reads the option's calendar events between from and to by passing the request straight to the
 * device calendar gateway.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.DeviceCalendarGateway

internal suspend fun loadCalendarRange(
    deviceCalendarGateway: DeviceCalendarGateway,
    option: AccountCalendarOption,
    from: Long,
    to: Long,
): List<CalendarEvent> = deviceCalendarGateway.load(option.calendar, from, to)
