/*
 * Builds protocol occurrence assignments and removes assigned calendar copies over CalDAV.
 * Conversion passes the assignment's own fields through unless a remembered series link exists. In
 * that case the link must belong to the given account before its stored resource, uids and
 * organizers are used. Removal runs on the IO dispatcher and sends one removal request through a
 * fresh CalendarMailDavService.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEntityTag
import de.teltedex.caldavmail.protocol.CalendarMailDavService
import de.teltedex.caldavmail.protocol.CalendarOccurrenceAssignment
import de.teltedex.caldavmail.protocol.ConnectionSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun InvitationOccurrenceAssignment.toProtocolOccurrenceAssignment(
    account: AccountDraft,
): CalendarOccurrenceAssignment {
    val series = rememberedSeries ?: return CalendarOccurrenceAssignment(
        resourceUrl,
        targetUid,
        title,
        startEpochMillis,
        endEpochMillis,
        confirmation,
        targetOrganizer,
        targetSequence,
    )
    require(
        series.mailAccount == accountKey(account) &&
            series.calendarUrl.trimEnd('/') == account.calendarUrl.trimEnd('/') &&
            series.calendarLogin == account.resolvedConnectionCredentials().calendarUsername,
    )
    return CalendarOccurrenceAssignment.remembered(
        series.resourceUrl,
        series.targetUid,
        series.targetOrganizer,
        series.invitationUid,
        series.invitationOrganizer,
    )
}

internal suspend fun removeAssignedCalendarCopy(
    settings: ConnectionSettings,
    event: CalendarEvent,
    invitation: CalendarInvitationDetails,
    attendee: String,
    linkedCancellation: String = "",
): Unit = withContext(Dispatchers.IO) {
    // An etag that yields no entity-tag identity throws IllegalArgumentException before any
    // request is made.
    require(CalDavEntityTag.identity(event.etag) != null)
    CalendarMailDavService().remove(
        settings,
        event.resourceId,
        CalendarMailDavService.Removal(
            calendarBaseUid(event),
            invitation.recurrenceId,
            invitation.recurrenceTimeZoneId,
            event.organizer,
            attendee,
            event.sequence,
            event.etag,
            event.recurrenceId.isNullOrBlank(),
            linkedCancellation,
        ),
    )
}
