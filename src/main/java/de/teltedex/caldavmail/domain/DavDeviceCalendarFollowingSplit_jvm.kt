/*
 * Finds where a recurring series is cut for a "this and following" change, forks its master under
 * a new UID, and materializes single occurrences, all through CalendarFileCodec. Each public
 * function runs the codec inside withTimeZoneContext. The context comes from the document's
 * interpretation time zone or, when that is empty, from calendarOriginalDefaultTimeZone.
 * protocolIdentity turns a component into the codec's DocumentComponent key so the codec can find
 * that component again in the raw text.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarFileCodec

private fun protocolIdentity(
    component: CalendarOriginalComponent
) = CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone)
fun davCalendarFollowingCut(
    before: CalendarOriginalDocument,
    master: CalendarOriginalComponent,
    shortenedRule: String
): DavCalendarFollowingCut {
    val context = before.reference.interpretationTimeZone.ifEmpty { calendarOriginalDefaultTimeZone() }
    return CalendarFileCodec.withTimeZoneContext(context) {
        val boundary = CalendarFileCodec.originalFollowingSplitBoundary(before.text, protocolIdentity(master), shortenedRule)
        // Pairs components with parsed events by position; single throws unless exactly one
        // component equals master.
        val event = before.components.zip(before.readEvents()).single { it.first == master }.second
        // For all-day events the instant is moved into the event's zone before its date is taken,
        // so the date can differ from the UTC date.
        val value = java.time.Instant.ofEpochMilli(boundary.startEpochMillis)
        // All-day series are cut at a local date, timed series at a UTC date-time.
        DavCalendarFollowingCut(boundary.startEpochMillis, if (event.allDay) java.time.format.DateTimeFormatter.BASIC_ISO_DATE.format(value.atZone(java.time.ZoneId.of(event.timeZoneId)).toLocalDate()) else java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(java.time.ZoneOffset.UTC).format(value))
    }
}
fun forkDavCalendarFollowingMaster(
    before: CalendarOriginalDocument,
    master: CalendarOriginalComponent,
    newUid: String
): String {
    val context = before.reference.interpretationTimeZone.ifEmpty { calendarOriginalDefaultTimeZone() }
    return CalendarFileCodec.withTimeZoneContext(context) {
        CalendarFileCodec.forkOriginalMaster(before.text, protocolIdentity(master), newUid)
    }
}
fun materializeDavCalendarFollowingOccurrence(
    text: String,
    master: CalendarOriginalComponent,
    recurrenceId: String,
    context: String,
    revisionEpochMillis: Long?
): String {
    val timeZone = context.ifEmpty { calendarOriginalDefaultTimeZone() }
    return CalendarFileCodec.withTimeZoneContext(timeZone) {
        // Without a revision time no edit-time override applies; otherwise materialization runs
        // inside withOriginalEditTime.
        if (revisionEpochMillis == null) materializeOccurrence(text, master, recurrenceId)
        else CalendarFileCodec.withOriginalEditTime(revisionEpochMillis) {
            materializeOccurrence(text, master, recurrenceId)
        }
    }
}
/**
 * Every materialization passes the fixed trailing arguments "UTC" and true.
 */
private fun materializeOccurrence(
    text: String,
    master: CalendarOriginalComponent,
    recurrenceId: String
) = CalendarFileCodec.materializeOriginalOccurrence(text, protocolIdentity(master), recurrenceId, "UTC", true)
