/*
 * Provides helpers for an invitation preview that work only through caller-owned MutableState
 * holders. openPreview writes the chosen grid event, a focus time and an expanded flag, and its
 * two wrappers differ only in which event they pass. existingEventLabel shows an event's title and
 * date range, and inspectedCloseButton clears the inspected event.
 * rerenderInvitationCalendarPreview passes its arguments to InvitationCalendarPreview unchanged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.invitationProposalTimes

/**
 * Reads the currently inspected event, which is null after inspectedCloseButton clears it.
 */
private fun getInspected(inspected: MutableState<CalendarEvent?>): CalendarEvent? = inspected.value

private fun setInspected(inspected: MutableState<CalendarEvent?>, event: CalendarEvent?) {
    inspected.value = event
}

/**
 * When event is null, the focus time falls back to the occurrence's start. For example, with a
 * null event and an occurrence starting at 1000, the grid reference becomes null, the focus
 * becomes 1000 and the preview is expanded.
 */
private fun openPreview(
    occurrence: CalendarEvent,
    gridReference: MutableState<CalendarEvent?>,
    focusEpoch: MutableState<Long>,
    expanded: MutableState<Boolean>,
    event: CalendarEvent?,
) {
    setGridReference(gridReference, event)
    setFocusEpoch(focusEpoch, (event ?: occurrence).startEpochMillis)
    setExpanded(expanded, true)
}

/**
 * Passes existing through as is, so a null existing focuses on the occurrence.
 */
private fun openExistingPreview(
    existing: CalendarEvent?,
    occurrence: CalendarEvent,
    gridReference: MutableState<CalendarEvent?>,
    focusEpoch: MutableState<Long>,
    expanded: MutableState<Boolean>,
) {
    openPreview(occurrence, gridReference, focusEpoch, expanded, existing)
}

private fun openStoredPreview(
    attachmentOnly: Boolean,
    storedOccurrences: List<CalendarEvent>,
    occurrence: CalendarEvent,
    gridReference: MutableState<CalendarEvent?>,
    focusEpoch: MutableState<Long>,
    expanded: MutableState<Boolean>,
) {
    openPreview(
        occurrence,
        gridReference,
        focusEpoch,
        expanded,
        storedOccurrences.firstOrNull().takeUnless { attachmentOnly },
    )
}

@Composable
private fun RowScope.existingEventLabel(existing: CalendarEvent) {
    val startDate = calendarInputDate(existing.startEpochMillis)
    val endDate = calendarInputDate(existing.endEpochMillis)
    // For a timed event, the end date is written only when it differs from the start date, giving
    // either "date start–end" or "date start–endDate end".
    val range = if (existing.allDay) {
        "${existing.displayStartDate()} – ${existing.displayEndDate()}"
    } else {
        "$startDate ${calendarInputTime(existing.startEpochMillis)}–" +
            (if (startDate != endDate) "$endDate " else "") +
            calendarInputTime(existing.endEpochMillis)
    }
    Text("${existing.title} · $range")
}

@Composable
private fun inspectedCloseButton(inspected: MutableState<CalendarEvent?>) {
    // remember(inspected) keeps the same click lambda across recompositions until the state object
    // itself changes.
    TextButton(onClick = remember(inspected) { { setInspected(inspected, null) } }) {
        dismissLabel()
    }
}

@Composable
private fun rerenderInvitationCalendarPreview(
    invitation: CalendarInvitationDetails,
    preferences: MailPreferences,
    desktop: Boolean,
    account: AccountDraft?,
    proposalFallback: (CalendarEvent, InvitationResponse) -> Boolean,
    eventProvider: InvitationEventProvider?,
    proposalSender: AccountMessageSender?,
    importCompletedRevision: Int,
    responseContent: (CalendarEvent, InvitationResponse) -> InvitationResponseContent?,
) {
    // Arguments are forwarded positionally, so their order must match InvitationCalendarPreview's
    // parameters.
    InvitationCalendarPreview(
        invitation,
        preferences,
        desktop,
        account,
        proposalFallback,
        eventProvider,
        proposalSender,
        importCompletedRevision,
        responseContent,
    )
}
