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

private fun setChooseDate(chooseDate: MutableState<Boolean>, value: Boolean) {
    chooseDate.value = value
}

private fun getInspected(inspected: MutableState<CalendarEvent?>): CalendarEvent? = inspected.value

private fun setInspected(inspected: MutableState<CalendarEvent?>, event: CalendarEvent?) {
    inspected.value = event
}

internal fun updateProposal(
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    input: InvitationProposalInput?,
) {
    // Any change to the proposal drops its draft, submitted flag and feedback, so none of them
    // outlive the proposal they were made for.
    setProposalInput(proposalInput, input)
    setProposalDraft(proposalDraft, null)
    setProposalSubmitted(proposalSubmitted, false)
    setProposalFeedback(proposalFeedback, null)
}

internal fun setProposalRange(
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    source: CalendarEvent,
    start: Long,
    end: Long,
) {
    // The proposal copies the occurrence but has its own id built from the uid and no source or
    // recurrence, so it stands as one non-repeating event with only the new start and end.
    val event = source.copy(
        id = "proposal:${source.uid}",
        sourceId = null,
        recurrenceRule = null,
        startEpochMillis = start,
        endEpochMillis = end,
        details = "@invitation-time-proposal",
    )
    updateProposal(
        proposalInput,
        proposalDraft,
        proposalSubmitted,
        proposalFeedback,
        InvitationProposalInput.from(event),
    )
}

/**
 * Installs a picked time as the proposal, built on the occurrence. The times derive from
 * the current proposal if there is one, otherwise from the occurrence.
 */
internal fun pickProposalTime(
    proposed: CalendarEvent?,
    occurrence: CalendarEvent,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    picked: Long,
) {
    // The picked time is worked out from the current proposal when there is one, but the result is
    // always built on the occurrence.
    val (start, end) = (proposed ?: occurrence).invitationProposalTimes(picked)
    setProposalRange(
        proposalInput,
        proposalDraft,
        proposalSubmitted,
        proposalFeedback,
        occurrence,
        start,
        end,
    )
}

/**
 * Applies an edited proposal. When a valid edit moves the proposal to another start date,
 * the view follows it so the change is visible on the grid.
 */
internal fun editProposal(
    proposed: CalendarEvent?,
    focusEpoch: MutableState<Long>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    input: InvitationProposalInput,
) {
    // Invalid edits never move the view. With no proposal yet, the null start date always differs,
    // so the first valid edit always moves the focus.
    if (input.errorKey == null && input.event.displayStartDate() != proposed?.displayStartDate()) {
        setFocusEpoch(focusEpoch, input.event.startEpochMillis)
    }
    updateProposal(proposalInput, proposalDraft, proposalSubmitted, proposalFeedback, input)
}

internal fun closePreview(
    expanded: MutableState<Boolean>,
    viewWindow: MutableState<CalendarWindow?>,
    picking: MutableState<Boolean>,
    gridReference: MutableState<CalendarEvent?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalFeedback: MutableState<String?>,
) {
    setExpanded(expanded, false)
    setViewWindow(viewWindow, null)
    setPicking(picking, false)
    setGridReference(gridReference, null)
    // A submitted proposal survives closing. An unsubmitted one is discarded along with its draft
    // and feedback.
    if (!getProposalSubmitted(proposalSubmitted)) {
        updateProposal(proposalInput, proposalDraft, proposalSubmitted, proposalFeedback, null)
    }
}

private fun openPreview(
    occurrence: CalendarEvent,
    gridReference: MutableState<CalendarEvent?>,
    focusEpoch: MutableState<Long>,
    expanded: MutableState<Boolean>,
    event: CalendarEvent?,
) {
    setGridReference(gridReference, event)
    // Focus goes to the existing event's start when there is one, otherwise to the occurrence's
    // start.
    setFocusEpoch(focusEpoch, (event ?: occurrence).startEpochMillis)
    setExpanded(expanded, true)
}

private fun pickDate(
    chooseDate: MutableState<Boolean>,
    occurrence: CalendarEvent,
    focusEpoch: MutableState<Long>,
    picking: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    proposed: CalendarEvent?,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    date: String,
) {
    // The date chooser closes even when the date fails to parse. In that case nothing else
    // changes.
    setChooseDate(chooseDate, false)
    calendarInputEpochMillis(date, "09:00")?.let { anchor ->
        setFocusEpoch(focusEpoch, anchor)
        // Only an all-day occurrence in picking mode, with no send in progress, turns a chosen
        // date into a proposal. Otherwise the view just moves to the date at 09:00.
        if (picking.value && occurrence.allDay && !sending.value) {
            pickProposalTime(
                proposed,
                occurrence,
                proposalInput,
                proposalDraft,
                proposalSubmitted,
                proposalFeedback,
                anchor,
            )
        }
    }
}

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
    // Attachment-only previews show no stored event, and an empty list also gives null. Either way
    // the focus falls back to the occurrence.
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
    // All-day events show display dates only. A timed event repeats the date after the dash only
    // when it ends on another day, so a same-day event reads as one date and two times.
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
    // Keying on the state keeps the same click lambda across recompositions.
    TextButton(onClick = remember(inspected) { { setInspected(inspected, null) } }) {
        dismissLabel()
    }
}

@Composable
private fun inspectedTitle(event: CalendarEvent) {
    Text(event.title)
}

private fun defaultInvitationPreviewDemand(unused: Int) = Unit

// Reports demand while in composition and withdraws it again on dispose.
private fun rememberInvitationEventsReport(
    reportDemand: (Int) -> Unit,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Each composition adds one to the demand and its dispose takes it back, so the count stays
    // balanced.
    reportDemand(1)
    return scope.onDispose { reportDemand(-1) }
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
