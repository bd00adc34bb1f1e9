/*
 * Adds one clickable coloured dot per calendar event to a lazy list, so the user can jump between
 * events in the editor. Each dot is drawn in its calendar's colour: full size for the event being
 * edited, smaller for the others. Clicking another event navigates at once, or, if the editor
 * holds unsaved changes, only stores the target key in pendingNavigationState. Clicks do nothing
 * while a save is running.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEvent

internal fun LazyListScope.CalendarEventEditorItem(
    items: List<CalendarEvent>,
    calendarColors: Map<String, Color>,
    currentEventKey: String?,
    saving: Boolean,
    bufferEdited: Boolean,
    title: MutableState<String>,
    location: MutableState<String>,
    description: MutableState<String>,
    calendarId: MutableState<String>,
    allDay: MutableState<Boolean>,
    startDate: MutableState<String>,
    startTime: MutableState<String>,
    endDate: MutableState<String>,
    endTime: MutableState<String>,
    reminderMinutes: MutableState<Int?>,
    showAs: MutableState<String>,
    recurrenceRule: MutableState<String>,
    recurring: MutableState<Boolean>,
    senderAccountEmail: MutableState<String>,
    attendees: MutableState<List<String>>,
    optionalAttendees: MutableState<List<String>>,
    attachments: MutableState<List<String>>,
    participantQuery: MutableState<String>,
    initialEditorFields: List<Any?>,
    onNavigate: (String?) -> Unit,
    pendingNavigationState: MutableState<String?>
) {
    items(items) { event ->
        val eventColor =
            calendarColor(
                event.calendarId,
                calendarColors,
            )

        // The open event is found by comparing editor keys rather than the event objects
        // themselves.
        val isCurrentEvent =
            calendarEventEditorKey(event) == currentEventKey

        val eventTitle =
            event.title.ifBlank {
                // A blank title falls back to the translated placeholder, and the same text
                // becomes the dot's accessibility label.
                tr("invitation.untitled")
            }

        // Every captured value is a remember key, so the click handler is rebuilt whenever any of
        // them changes; the MutableState holders are the keys, and their current values are read
        // only when the click runs.
        val onEventClick: () -> Unit = remember(
            saving, currentEventKey, bufferEdited, title, location, description, calendarId, allDay,
            startDate, startTime, endDate, endTime, reminderMinutes, showAs, recurrenceRule, recurring,
            senderAccountEmail, attendees, optionalAttendees, attachments, participantQuery,
            initialEditorFields, onNavigate, pendingNavigationState, event
        ) {
            {
                val targetKey = calendarEventEditorKey(event)
                // The order of elements must match initialEditorFields, because the two lists are
                // compared position by position; a field added here needs the same slot there, or
                // the editor will always look edited.
                val currentEditorFields = listOf(
                    title.value, location.value, description.value, calendarId.value, allDay.value,
                    startDate.value, startTime.value, endDate.value, endTime.value, reminderMinutes.value,
                    showAs.value, recurrenceRule.value, recurring.value, senderAccountEmail.value,
                    attendees.value, optionalAttendees.value, attachments.value, participantQuery.value,
                )
                // During a save, or on a click on the open event, nothing happens.
                if (!saving && targetKey != currentEventKey) {
                    // Unsaved edits hold the navigation until the user decides what to do with them.
                    if (bufferEdited || currentEditorFields != initialEditorFields) {
                        // Navigation is deferred, and whoever observes pendingNavigationState
                        // decides what happens next.
                        pendingNavigationState.value = targetKey
                    } else {
                        onNavigate(targetKey)
                    }
                }
            }
        }

        val coloredCircleSemantics: SemanticsPropertyReceiver.() -> Unit =
            remember(eventTitle, isCurrentEvent) {
                {
                    contentDescription = eventTitle
                    selected = isCurrentEvent
                }
            }

        val coloredCircleDraw: DrawScope.() -> Unit =
            remember(eventColor, isCurrentEvent) {
                {
                    drawCircle(
                        color = eventColor,
                        radius = if (isCurrentEvent) size.minDimension / 2 else size.minDimension / 3,
                    )
                }
            }

        Canvas(
            modifier = Modifier
                .size(40.dp)
                .clickable(
                    enabled = !saving && !isCurrentEvent,
                    role = Role.Button,
                    onClick = onEventClick,
                )
                .semantics(properties = coloredCircleSemantics),
            onDraw = coloredCircleDraw,
        )
    }
}

/** The colour chosen for a calendar, else the grid's default card colour. */
internal fun calendarColor(calendarId: String, calendarColors: Map<String, Color>): Color =
    calendarColors[calendarId] ?: Color(0xFF2F6FB3)
