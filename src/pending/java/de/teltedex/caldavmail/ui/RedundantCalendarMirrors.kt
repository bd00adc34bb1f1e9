package de.teltedex.caldavmail.ui

import androidx.compose.runtime.ProduceStateScope

import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavMirror
import de.teltedex.caldavmail.domain.DavMirrorKind
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.calendarMirror
import de.teltedex.caldavmail.domain.calendarMirrorTargets
import de.teltedex.caldavmail.domain.hiddenDavMirrors

internal suspend fun ProduceStateScope<List<DavMirror>>.loadCalendarMirrors(
    links: List<Pair<String, CalendarCollection>>,
    gateway: DeviceCalendarGateway,
) {
    val targets = calendarMirrorTargets(links)
    val hidden = hiddenDavMirrors(DavMirrorKind.CALENDAR)
    // Publishes one mirror entry per device calendar, in the gateway's order; calendars with no
    // hidden entry pass null to calendarMirror.
    value = gateway.calendars().map { calendar ->
        calendarMirror(calendar, targets, hidden[calendar.url])
    }
}
