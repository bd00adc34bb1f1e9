/*
 * Bridges domain calendar and mail types to the CalDAV and mail protocol classes: it reads events
 * from a calendar, scans a mail folder for calendar messages, turns raw iCalendar text into a
 * signal, and writes or removes entries on the server. Every method converts the account with
 * toProtocolSettings and builds new protocol objects on each call, so no state is kept between
 * calls. Most server-facing methods switch to Dispatchers.IO around the blocking protocol work,
 * while parse runs on the caller's thread.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import de.teltedex.caldavmail.protocol.CalendarEventInfo
import de.teltedex.caldavmail.protocol.CalendarMailDavService
import de.teltedex.caldavmail.protocol.CalendarMailScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmCalendarMailGateway : CalendarMailGateway {
    override suspend fun standaloneCancellationCandidates(
        account: AccountDraft,
        calendar: CalendarCollection,
        title: String,
    ): List<CalendarEvent> = withContext(Dispatchers.IO) {
        // Each found event becomes a domain event keyed by the account key and calendar URL,
        // carrying the account's participant address, and its sourceName is replaced with the
        // calendar's display name.
        CalDavEventReader()
            .findStandaloneBySummary(account.toProtocolSettings(), calendar.url, title)
            .map { event ->
                event.toDomain(
                    calendarSelectionId(account.accountKey(), calendar.url),
                    account.calendarParticipantAddress(),
                ).copy(sourceName = calendar.displayName)
            }
    }

    override suspend fun removeConfirmed(
        account: AccountDraft,
        event: CalendarEvent,
        invitation: CalendarInvitationDetails,
        attendee: String,
    ) {
        removeAssignedCalendarCopy(account.toProtocolSettings(), event, invitation, attendee)
    }

    override suspend fun removeRemembered(
        account: AccountDraft,
        event: CalendarEvent,
        invitation: CalendarInvitationDetails,
        attendee: String,
    ) {
        // Differs from removeConfirmed only by also passing invitation.rawCalendar to
        // removeAssignedCalendarCopy.
        removeAssignedCalendarCopy(account.toProtocolSettings(), event, invitation, attendee, invitation.rawCalendar)
    }

    override suspend fun cancellationCandidates(
        account: AccountDraft,
        calendar: CalendarCollection,
        from: Long,
        to: Long,
    ): List<CalendarEvent> {
        // No withContext wrapper is applied here, unlike the CalDAV reads in this class; only the
        // sourceName of each loaded event is replaced with the calendar's display name.
        return defaultCalendarEventReader()
            .load(account, calendar, from, to)
            .map { event -> event.copy(sourceName = calendar.displayName) }
    }

    override suspend fun scan(
        account: AccountDraft,
        folder: String,
        cursor: String,
    ): CalendarMailPage = withContext(Dispatchers.IO) {
        val page = CalendarMailScanner().scan(account.toProtocolSettings(), folder, cursor)
        // Only the next cursor and the sender and calendar pairs of the protocol page are kept.
        CalendarMailPage(page.cursor, page.signals.map { it.sender to it.calendar })
    }

    override fun parse(sender: String, raw: String): CalendarMailSignal {
        val calendar = CalendarMailScanner().parse(raw)
        // DTSTAMP and COMMENT are read directly from the raw text, not from the parsed calendar.
        // The time zone uses the recurrence time zone and falls back to the calendar's own zone
        // only when that value is blank.
        return CalendarMailSignal(
            sender = sender,
            raw = raw,
            method = calendar.method,
            uid = calendar.uid,
            sequence = calendar.sequence,
            stamp = CalendarMailScanner.property(raw, "DTSTAMP"),
            organizer = calendar.organizer,
            recurrenceId = calendar.recurrenceId,
            attendees = calendar.attendees,
            // Statuses that are not a known InvitationAnswer are dropped.
            statuses = CalendarEventInfo(calendar)
                .attendeeStatuses
                .mapNotNull { (address, status) ->
                    runCatching { InvitationAnswer.valueOf(status) }.getOrNull()?.let { address to it }
                }
                .toMap(),
            comment = CalendarMailScanner.property(raw, "COMMENT"),
            timeZoneId = CalendarMailDavService.recurrenceTimeZone(calendar)
                .ifBlank { calendar.timeZoneId },
        )
    }

    override suspend fun find(
        account: AccountDraft,
        calendar: CalendarCollection,
        uid: String,
        recurrenceId: String,
        recurrenceTimeZone: String,
    ): List<CalendarEvent> = withContext(Dispatchers.IO) {
        val reader = CalDavEventReader()
        val settings = account.toProtocolSettings()
        // A blank recurrenceId selects every resource with this uid. Otherwise a single occurrence
        // is looked up, and a null result becomes an empty list.
        val events = if (recurrenceId.isBlank()) {
            reader.findByUid(settings, calendar.url, uid)
        } else {
            listOfNotNull(reader.findOccurrence(settings, calendar.url, uid, recurrenceId, recurrenceTimeZone))
        }
        events.map { event ->
            event.toDomain(
                calendarSelectionId(account.accountKey(), calendar.url),
                account.calendarParticipantAddress(),
            ).copy(sourceName = calendar.displayName)
        }
    }

    /**
     * The event's resourceId selects the server resource, and the signal's raw text and sender are
     * passed on unchanged.
     */
    override suspend fun apply(account: AccountDraft, event: CalendarEvent, signal: CalendarMailSignal) = withContext(Dispatchers.IO) {
        CalendarMailDavService().apply(account.toProtocolSettings(), event.resourceId, signal.raw, signal.sender)
    }

    /**
     * The Removal is built from the invitation's identifying fields, with the attendee supplied
     * separately by the caller instead of being taken from the invitation.
     */
    override suspend fun remove(account: AccountDraft, event: CalendarEvent, invitation: CalendarInvitationDetails, attendee: String) = withContext(Dispatchers.IO) {
        CalendarMailDavService().remove(
            account.toProtocolSettings(),
            event.resourceId,
            CalendarMailDavService.Removal(
                invitation.uid,
                invitation.recurrenceId,
                invitation.recurrenceTimeZoneId,
                invitation.organizer,
                attendee,
                invitation.sequence,
            ),
        )
    }
}

/**
 * Returns a new gateway on every call. This is safe to repeat because the gateway holds no state.
 */
internal fun platformCalendarMailGateway(): CalendarMailGateway = JvmCalendarMailGateway()
