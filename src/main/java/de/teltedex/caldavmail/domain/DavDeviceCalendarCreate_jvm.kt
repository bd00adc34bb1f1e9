/*
 * Builds an iCalendar-style original for a device calendar event from its native rows, and wraps
 * two helpers that make new resource ids and normalize dates. The composer turns each baseline
 * frame into an export event and a projection component, taking the master first and then the
 * exceptions by event id. It checks that every exception points back at the single master and
 * shares its all-day kind. Unsupported shapes throw DavDeviceCalendarProjectionUnsupported with a
 * short code, and projection failures raised by the composer are rethrown in that same form.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.AndroidCalendarOriginalComposer
import de.teltedex.caldavmail.protocol.AndroidCalendarProjection
import de.teltedex.caldavmail.protocol.CalDavResourceScope
import de.teltedex.caldavmail.protocol.CalendarFileCodec

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal fun davCalendarCreationResourceId(collection: String, token: String): String =
    CalDavResourceScope.newDeviceMember(collection, token)

internal fun normalizeDavCalendarCreationDates(
    raw: String,
    allDay: Boolean,
    zone: String,
): String = AndroidCalendarOriginalComposer.normalizeDates(raw, allDay, zone)

internal fun composeDavCalendarNativeOriginal(
    frames: List<DavDeviceCalendarNativeBaseline>,
    uid: String,
    context: String,
): String {
    // The uid must be non-blank and free of control characters below 0x20, because it is written
    // into every event and component built below.
    require(frames.isNotEmpty() && uid.isNotBlank() && uid.none { it.code < 0x20 })
    // A missing or non-numeric integer field on an attendee or reminder row aborts the whole
    // compose as native_create_content rather than falling back to a default.
    fun int(child: DavDeviceCalendarRow, key: String): Int =
        child.get(key)?.toIntOrNull() ?: unsupported("native_create_content")
    // The master is the only frame without an originalInstanceTime; zero or several such frames
    // fail as master_identity.
    val master = frames.singleOrNull { it.event.get("originalInstanceTime").isNullOrEmpty() }
        ?: unsupported("master_identity")
    val masterAllDay = master.event.get("allDay") == "1"
    val components = mutableListOf<AndroidCalendarProjection.Event>()
    // Sorting puts the master first and then the rest by event id, so the output does not depend
    // on input order.
    val exports = frames.sortedWith(
        compareBy<DavDeviceCalendarNativeBaseline>({ if (it === master) 0 else 1 }, { it.event.id }),
    ).map { frame ->
        val allDay = frame.event.get("allDay") ?: "0"
        val availability = frame.event.get("availability") ?: "0"
        val row = DavDeviceCalendarRow.of(
            frame.event.values + mapOf(
                "allDay" to allDay,
                "availability" to availability,
            ),
        )
        if (!row.get("exrule").isNullOrEmpty()) unsupported("recurrence_rule")
        val organizer = row.get("organizer").orEmpty()
        val event = applyDavCalendarNativeFields(
            CalendarEvent(uid, "", "", "", "", 0L, 0L, "UTC", organizer, emptyList(), 0),
            row,
            davCalendarEditableNativeFields,
            context,
        )
        val attendees = frame.attendees.map { child ->
            AndroidCalendarProjection.Attendee(
                child.get("attendeeEmail").orEmpty(),
                child.get("attendeeName").orEmpty(),
                int(child, "attendeeRelationship"),
                int(child, "attendeeType"),
                int(child, "attendeeStatus"),
            )
        }
        val reminders = frame.reminders.map { item ->
            AndroidCalendarProjection.Reminder(
                int(item, "minutes"),
                int(item, "method"),
            )
        }
        val startText = row.get("originalInstanceTime")
        val start = startText?.toLongOrNull()
        // The master gets an empty recurrence id. An exception must name the master's id in
        // original_id and match its all-day flag, or it fails as component_identity.
        val id = if (start == null) {
            ""
        } else {
            if (row.get("original_id") != master.event.id.toString() ||
                row.get("originalAllDay") != if (masterAllDay) "1" else "0"
            ) {
                unsupported("component_identity")
            }
            val instant = Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC)
            // For an all-day master, the instant must fall exactly at UTC midnight and becomes
            // yyyyMMdd; for a timed master, it becomes a UTC yyyyMMdd'T'HHmmss'Z' stamp.
            if (masterAllDay) {
                if (instant.toLocalTime() != LocalTime.MIDNIGHT) {
                    unsupported("date_boundary")
                }
                DateTimeFormatter.BASIC_ISO_DATE.format(instant.toLocalDate())
            } else {
                DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").format(instant)
            }
        }
        components.add(
            AndroidCalendarProjection.Event(
                CalendarFileCodec.DocumentComponent(
                    uid,
                    id,
                    if (masterAllDay) "DATE" else "DATE-TIME",
                    if (masterAllDay) "" else "UTC",
                ),
                start,
                row.values,
                attendees,
                reminders,
            ),
        )
        // Non-empty rdate and exdate values are normalized with the event's own all-day flag and
        // zone, and the resulting lines are joined with CRLF.
        val properties = listOf("rdate", "exdate").mapNotNull { field ->
            row.get(field)?.takeIf { it.isNotEmpty() }?.let { value ->
                val dates = normalizeDavCalendarCreationDates(value, event.allDay, event.timeZoneId)
                if (event.allDay) {
                    // All-day values keep only their yyyyMMdd date part.
                    "${field.uppercase()};VALUE=DATE:" +
                        dates.split(',').joinToString(",") { it.substring(0, 8) }
                } else {
                    "${field.uppercase()}:$dates"
                }
            }
        }.joinToString("\r\n")
        // Exports and components are appended in the same sorted order, so the composer can pair
        // them by position.
        CalendarFileCodec.ExportEvent(event.toProtocolPayload("", uid), properties, id, null)
    }
    try {
        return AndroidCalendarOriginalComposer.compose(exports, components)
    } catch (error: AndroidCalendarProjection.Unsupported) {
        throw DavDeviceCalendarProjectionUnsupported(error.code())
    }
}

/**
 * Returns Nothing, so callers can use it in elvis expressions and in branches that must not
 * continue.
 */
private fun unsupported(code: String): Nothing =
    throw DavDeviceCalendarProjectionUnsupported(code)
