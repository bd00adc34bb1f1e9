/*
 * Holds a counter-proposal for an invitation event as typed start and end date and time strings,
 * together with the event those strings update. edit parses both ends to epoch millis. If a value
 * does not parse, or the end is not after the start, it keeps the typed strings, sets an error key
 * and leaves the event unchanged. Otherwise it returns a new input whose event carries the parsed
 * times and has no error. from fills the fields from an event's display dates and times, and
 * withOpenValue sends one retyped field through edit.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

internal data class InvitationProposalInput(
    val event: CalendarEvent,
    val start: CalendarDateTimeValue,
    val end: CalendarDateTimeValue,
    val errorKey: String? = null
) {
    fun edit(
        start: CalendarDateTimeValue = this.start,
        end: CalendarDateTimeValue = this.end
    ): InvitationProposalInput {
        // All-day events are resolved in the event's own zone, starting at midnight.
        val zone = if (event.allDay) event.timeZoneId.orEmpty() else ""
        val from = calendarInputEpochMillis(
            start.date,
            if (event.allDay) "00:00" else start.time,
            zone
        )
        // For all-day events the end time string is ignored and only the end date decides the end
        // instant.
        val to = if (event.allDay) {
            calendarAllDayEndEpochMillis(end.date, zone)
        } else {
            calendarInputEpochMillis(end.date, end.time)
        }
        // The event keeps its last valid times here, so after a failed edit the typed strings and
        // the event's times can differ.
        if (from == null || to == null) {
            return copy(start = start, end = end, errorKey = "calendar.invalid_date_time")
        }
        // Equal instants count as invalid too: for example, 10:00 to 10:00 on the same date gives
        // end_after_start.
        if (to <= from) {
            return copy(start = start, end = end, errorKey = "calendar.end_after_start")
        }
        // Building a fresh instance lets errorKey fall back to null, which clears any error from
        // an earlier edit.
        return InvitationProposalInput(
            event.copy(startEpochMillis = from, endEpochMillis = to),
            start,
            end
        )
    }

    companion object {
        fun from(event: CalendarEvent): InvitationProposalInput {
            val start = CalendarDateTimeValue(
                event.displayStartDate(),
                calendarInputTime(event.startEpochMillis)
            )
            val end = CalendarDateTimeValue(
                event.displayEndDate(),
                calendarInputTime(event.endEpochMillis)
            )
            // A stored event whose end is not after its start is flagged with the same key edit
            // uses, so the form opens already marked.
            val errorKey = "calendar.end_after_start".takeIf {
                event.endEpochMillis <= event.startEpochMillis
            }
            return InvitationProposalInput(
                event,
                start,
                end,
                errorKey
            )
        }
    }
}

/** The four typed fields of a proposal. */
internal enum class InvitationOpenProposalField { START_DATE, START_TIME, END_DATE, END_TIME }

/** The proposal with one field retyped; [InvitationProposalInput.edit] checks it again. */
internal fun InvitationProposalInput.withOpenValue(field: InvitationOpenProposalField, value: String): InvitationProposalInput =
    when (field) {
        // Only the retyped half is passed, and the other end keeps its current value through
        // edit's default arguments.
        InvitationOpenProposalField.START_DATE -> edit(start = start.copy(date = value))
        InvitationOpenProposalField.START_TIME -> edit(start = start.copy(time = value))
        InvitationOpenProposalField.END_DATE -> edit(end = end.copy(date = value))
        InvitationOpenProposalField.END_TIME -> edit(end = end.copy(time = value))
    }
