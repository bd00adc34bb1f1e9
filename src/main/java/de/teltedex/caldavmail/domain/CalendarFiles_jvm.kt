package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarEventInfo
import de.teltedex.caldavmail.protocol.CalendarAttachmentData
import de.teltedex.caldavmail.protocol.CalendarEventPayload
import de.teltedex.caldavmail.protocol.CalendarFileCodec
import de.teltedex.caldavmail.protocol.CalendarMailDavService

/**
 * The domain uid joins the base uid and a non-blank recurrence id with '#', so uid u and
 * recurrence id r give u#r. A blank or unknown participant status becomes null through
 * runCatching. Attendee statuses whose value names no InvitationAnswer are dropped, while an
 * unknown showAs name makes valueOf throw.
 */
internal fun CalendarEventInfo.toDomain(calendarId: String, participantEmail: String): CalendarEvent {
    val cancellation =
        if (isCancelled) {
            // The stamp is read as sequence/stamp, so '3/x' gives sequence 3 and stamp x. With no
            // slash, substringBefore returns the whole text, which must parse as a number or the
            // event's sequence is used, and substringAfter gives an empty stamp.
            CalendarCancellation(
                sequence = cancellationStamp.substringBefore('/').toIntOrNull() ?: sequence,
                stamp = cancellationStamp.substringAfter('/', ""),
                comment = cancellationComment
            )
        } else {
            null
        }
    return CalendarEvent(
        uid = uid + if (recurrenceId.isNotBlank()) "#$recurrenceId" else "",
        calendarId = calendarId,
        title = title,
        description = description,
        location = location,
        startEpochMillis = startEpochMillis,
        endEpochMillis = endEpochMillis,
        timeZoneId = timeZoneId,
        organizer = organizer,
        attendees = attendees,
        sequence = sequence,
        recurrenceRule = recurrenceRule.ifBlank { null },
        recurrenceId = recurrenceId.ifBlank { null },
        reminderMinutes = reminderMinutes,
        attachments =
            attachments.map { item ->
                CalendarEventAttachment(
                    fileName = item.fileName,
                    mimeType = item.mimeType,
                    size = item.size,
                    base64Data = item.base64Data
                )
            },
        resourceId = resourceUrl,
        etag = etag,
        allDay = isAllDay,
        participationStatus =
            getAttendeeStatus(participantEmail)
                .takeIf(String::isNotBlank)
                ?.let { runCatching { InvitationAnswer.valueOf(it) }.getOrNull() },
        optionalAttendees = optionalAttendees.toSet(),
        attendeeStatuses =
            attendeeStatuses.mapNotNull { status ->
                runCatching { InvitationAnswer.valueOf(status.value) }.getOrNull()?.let { status.key to it }
            }.toMap(),
        attendeeResponseRevisions = attendeeResponseRevisions,
        cancellation = cancellation,
        showAs = CalendarShowAs.valueOf(showAs.name),
        teamTimeBuffers = protocolCalendarTimeBuffers(bufferBeforeMinutes, bufferAfterMinutes)
    )
}

/**
 * Unlike the two functions below, this passes the text to the codec as given, without removing a
 * byte-order mark.
 */
fun readReceivedCalendarRequest(text: String): CalendarEvent =
    CalendarFileCodec.readReceivedRequest(text).let { file ->
        file.event().toDomain("", "").copy(recurrenceProperties = file.recurrenceProperties())
    }

/**
 * removePrefix removes a single leading U+FEFF byte-order mark only if it is present.
 */
fun readMailCalendarFile(text: String): List<CalendarEvent> =
    CalendarFileCodec.readMailImport(text.removePrefix("\ufeff")).map { file ->
        file.event().toDomain("", "").copy(recurrenceProperties = file.recurrenceProperties())
    }

fun readCalendarFile(text: String): List<CalendarEvent> =
    CalendarFileCodec.read(text.removePrefix("\ufeff")).map { file ->
        file.event().toDomain("", "").copy(recurrenceProperties = file.recurrenceProperties())
    }

fun writeCalendarFile(events: List<CalendarEvent>): String =
    CalendarFileCodec.write(
        events.map { event ->
            val fileEvent = event.forCalendarFile()
            // Only the series master keeps its recurrence rule.
            val payload =
                fileEvent
                    .copy(recurrenceRule = fileEvent.recurrenceRule.takeIf { fileEvent.recurrenceId == null })
                    .toProtocolPayload("", calendarBaseUid(fileEvent))
            // A master gets an empty recurrence id, and a cancellation is passed only when the
            // event has one.
            CalendarFileCodec.ExportEvent(
                payload,
                fileEvent.recurrenceProperties,
                fileEvent.recurrenceId.orEmpty(),
                fileEvent.cancellation?.let {
                    CalendarFileCodec.Cancellation(
                        it.sequence,
                        it.stamp,
                        it.comment
                    )
                }
            )
        }
    )

/**
 * Each recurrence id is compared together with its own time zone, and CalendarMailDavService makes
 * the decision.
 */
fun calendarRecurrenceMatches(
    a: String,
    aZone: String,
    b: String,
    bZone: String
): Boolean = CalendarMailDavService.sameRecurrence(
    a,
    aZone,
    b,
    bZone
)

fun calendarRecurrenceEpoch(recurrenceId: String, timeZoneId: String): Long =
    CalendarMailDavService.occurrenceEpoch(recurrenceId, timeZoneId)

/**
 * A blank organizer is replaced by defaultOrganizer, and a missing rule becomes an empty string.
 * Optional attendees go from a set to a list in the set's iteration order, and statuses and showAs
 * pass by enum name, so valueOf throws if the protocol enum lacks that name.
 */
internal fun CalendarEvent.toProtocolPayload(
    defaultOrganizer: String,
    eventUid: String,
): CalendarEventPayload = CalendarEventPayload(
    eventUid,
    title,
    description,
    location,
    startEpochMillis,
    endEpochMillis,
    timeZoneId,
    organizer.ifBlank { defaultOrganizer },
    attendees,
    optionalAttendees.toList(),
    attendeeStatuses.mapValues { (_, status) -> status.name },
    sequence,
    recurrenceRule.orEmpty(),
    reminderMinutes,
    attachments.map {
        CalendarAttachmentData(
            it.fileName,
            it.mimeType,
            it.size,
            it.base64Data,
        )
    },
    resourceId,
    etag,
    allDay,
    de.teltedex.caldavmail.protocol.CalendarShowAs.valueOf(showAs.name),
    teamTimeBuffers?.beforeMinutes,
    teamTimeBuffers?.afterMinutes,
)

/**
 * Each buffer value is kept only if it lies in calendarEventBufferMinutes; a value outside that
 * range becomes null, the same as an absent value.
 */
internal fun protocolCalendarTimeBuffers(
    before: Int?,
    after: Int?,
): CalendarEventTimeBuffers? {
    val buffers = CalendarEventTimeBuffers(
        beforeMinutes = before?.takeIf { it in calendarEventBufferMinutes },
        afterMinutes = after?.takeIf { it in calendarEventBufferMinutes },
    )
    // A result equal to a default CalendarEventTimeBuffers() is returned as null, so callers get
    // null rather than an empty buffers object.
    return buffers.takeIf { it != CalendarEventTimeBuffers() }
}

/** The event as it is written to a calendar file: without the server's resource name and etag. */
fun CalendarEvent.forCalendarFile(): CalendarEvent = copy(resourceId = "", etag = "")

/** A shared event file is a plain calendar file; the reminder is a local alarm and stays out. */
fun CalendarEvent.forCalendarSharing(): CalendarEvent = forCalendarFile().copy(reminderMinutes = null)
