/*
 * Wraps a jump to another calendar event as a no-argument callback that captures the target event
 * together with the editor's state holders. Calling it forwards everything to navigateTo. The
 * MutableState holders are passed as objects rather than as their values, so navigateTo sees and
 * can change the state as it stands at call time. The plain saving, currentEventKey, bufferEdited
 * and initialEditorFields values are fixed when the instance is built.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventAttachment
import de.teltedex.caldavmail.domain.CalendarShowAs

/**
 * Navigates the editor to the given event, passing along the current
 * editor state.
 */
private class NavigateToEventAction(
    private val event: CalendarEvent,
    private val saving: Boolean,
    private val currentEventKey: String,
    private val bufferEdited: Boolean,
    private val initialEditorFields: List<Any?>,
    private val onNavigate: (CalendarEvent) -> Unit,
    private val titleDelegate: MutableState<String>,
    private val locationDelegate: MutableState<String>,
    private val descriptionDelegate: MutableState<String>,
    private val calendarIdDelegate: MutableState<String>,
    private val allDayDelegate: MutableState<Boolean>,
    private val startDateDelegate: MutableState<String>,
    private val startTimeDelegate: MutableState<String>,
    private val endDateDelegate: MutableState<String>,
    private val endTimeDelegate: MutableState<String>,
    private val reminderMinutesDelegate: MutableState<Int?>,
    private val showAsDelegate: MutableState<CalendarShowAs?>,
    private val recurrenceRuleDelegate: MutableState<String>,
    private val recurringDelegate: MutableState<Boolean>,
    private val senderAccountEmailDelegate: MutableState<String?>,
    private val attendeesDelegate: MutableState<List<String?>>,
    private val optionalAttendeesDelegate: MutableState<Set<String?>>,
    private val attachmentsDelegate: MutableState<List<CalendarEventAttachment?>>,
    private val participantQueryDelegate: MutableState<String>,
    private val pendingNavigationDelegate: MutableState<CalendarEvent?>
) : () -> Unit {
    /**
     * Every call forwards the same captured arguments, so saving and bufferEdited keep their
     * construction-time values however often this runs.
     */
    override fun invoke() {
        // The arguments are positional and event comes last here, unlike in the constructor. Many
        // holders share the type MutableState<String>, so swapping two of them would still compile
        // but would pass the wrong field.
        navigateTo(
            saving, currentEventKey, bufferEdited, initialEditorFields,
            onNavigate, titleDelegate, locationDelegate, descriptionDelegate,
            calendarIdDelegate, allDayDelegate, startDateDelegate, startTimeDelegate,
            endDateDelegate, endTimeDelegate, reminderMinutesDelegate,
            showAsDelegate, recurrenceRuleDelegate, recurringDelegate,
            senderAccountEmailDelegate, attendeesDelegate, optionalAttendeesDelegate,
            attachmentsDelegate, participantQueryDelegate, pendingNavigationDelegate, event
        )
    }
}
