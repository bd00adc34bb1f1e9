package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEvent

@Composable
private fun EventDetails(
    event: CalendarEvent,
) {
    Column(
        modifier = Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // The date comes from the start only, so an event ending on a later day shows just its end
        // time.
        Text(
            "${calendarInputDate(event.startEpochMillis)} · " +
                "${calendarInputTime(event.startEpochMillis)}–" +
                calendarInputTime(event.endEpochMillis),
        )
        if (event.location.isNotBlank()) Text(event.location)
        if (event.description.isNotBlank()) Text(event.description)
    }
}

/**
 * Marker ids that onEventClick compares against calendarId and resourceId to tell preview events
 * apart from ordinary calendar events.
 */
private const val INVITATION_EVENT_CALENDAR_ID = "@invitation-preview"
private const val INVITATION_PROPOSAL_RESOURCE_ID = "@invitation-time-proposal"

private fun stepFocusBack(
    desktop: Boolean,
    viewWindow: MutableState<CalendarWindow?>,
    focusEpoch: MutableState<Long>,
) {
    // Desktop steps a whole week, compact layouts a single day.
    focusEpoch.value = calendarDayWindowAt(
        viewWindow.value?.fromEpochMillis ?: focusEpoch.value,
        1,
        if (desktop) -7 else -1,
    ).fromEpochMillis
}

private fun stepFocusForward(
    desktop: Boolean,
    viewWindow: MutableState<CalendarWindow?>,
    focusEpoch: MutableState<Long>,
) {
    // Mirrors stepFocusBack. The step counts from the visible window's start when one exists,
    // otherwise from the current focus.
    focusEpoch.value = calendarDayWindowAt(
        viewWindow.value?.fromEpochMillis ?: focusEpoch.value,
        1,
        if (desktop) 7 else 1,
    ).fromEpochMillis
}

private fun onProposeToggle(
    occurrence: CalendarEvent,
    picking: MutableState<Boolean>,
    gridReference: MutableState<CalendarEvent?>,
    focusEpoch: MutableState<Long>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<InvitationProposalInput?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
) {
    // The flag is flipped first, so the branch below sees the new state.
    picking.value = !picking.value
    if (picking.value) {
        // Prefer the grid reference as the starting range when its all-day flag matches.
        val seed = gridReference.value
            ?.takeIf { it.allDay == occurrence.allDay }
            ?: occurrence
        // The focus moves to the seed's start so the grid opens on the range being proposed.
        focusEpoch.value = seed.startEpochMillis
        setProposalRange(
            proposalInput,
            proposalDraft,
            proposalSubmitted,
            proposalFeedback,
            occurrence,
            seed.startEpochMillis,
            seed.endEpochMillis,
        )
    } else if (!proposalSubmitted.value) {
        updateProposal(
            proposalInput,
            proposalDraft,
            proposalSubmitted,
            proposalFeedback,
            null,
        )
    }
}

@Composable
private fun RowScope.proposeButtonLabel(
    picking: Boolean,
) {
    Text(tr(if (picking) "common.cancel" else "calendar.propose_new_time"))
}

private fun updateViewWindow(
    viewWindow: MutableState<CalendarWindow?>,
    next: CalendarWindow,
) {
    viewWindow.value = next
}

@Composable
private fun RowScope.focusDateLabel(
    viewWindow: CalendarWindow?,
    focusEpoch: Long,
) {
    // Follows the visible window once known, falling back to the focus before the first window
    // arrives.
    Text(calendarInputDate(viewWindow?.fromEpochMillis ?: focusEpoch))
}

private fun onTimeSlotClick(
    picking: Boolean,
    sending: Boolean,
    proposed: CalendarEvent?,
    occurrence: CalendarEvent,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<InvitationProposalInput?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    startEpochMillis: Long,
) {
    // Slot clicks do nothing unless the picker is open and nothing is being sent.
    if (!picking || sending) return
    pickProposalTime(
        proposed,
        occurrence,
        proposalInput,
        proposalDraft,
        proposalSubmitted,
        proposalFeedback,
        startEpochMillis,
    )
}

private fun onEditClick(
    picking: Boolean,
    sending: Boolean,
    proposed: CalendarEvent?,
    focusEpoch: MutableState<Long>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<InvitationProposalInput?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    event: CalendarEvent,
) {
    // Same guard as slot clicks: edits apply only while picking and not sending.
    if (!picking || sending) return
    editProposal(
        proposed,
        focusEpoch,
        proposalInput,
        proposalDraft,
        proposalSubmitted,
        proposalFeedback,
        InvitationProposalInput.from(event),
    )
}

private fun onEventClick(
    sending: Boolean,
    picking: Boolean,
    selectedOccurrence: MutableState<CalendarEvent?>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<InvitationProposalInput?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    inspected: MutableState<CalendarEvent?>,
    event: CalendarEvent,
) {
    // Only the invitation's own occurrences can be selected, and not while sending. While sending,
    // a click on one opens it for inspection instead.
    if (!sending &&
        event.calendarId == INVITATION_EVENT_CALENDAR_ID &&
        event.resourceId != INVITATION_PROPOSAL_RESOURCE_ID
    ) {
        selectedOccurrence.value = event
        // While picking, clicking an occurrence reseeds the proposal range from it. Otherwise any
        // draft is cleared.
        if (picking) {
            setProposalRange(
                proposalInput,
                proposalDraft,
                proposalSubmitted,
                proposalFeedback,
                event,
                event.startEpochMillis,
                event.endEpochMillis,
            )
        } else {
            updateProposal(
                proposalInput,
                proposalDraft,
                proposalSubmitted,
                proposalFeedback,
                null,
            )
        }
    } else if (event.resourceId != INVITATION_PROPOSAL_RESOURCE_ID) {
        inspected.value = event
    }
}

private fun scrollPreviousDescription(
    i18n: MorgaI18n,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = i18n.text("calendar.scroll_previous")
}

private fun scrollNextDescription(
    i18n: MorgaI18n,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = i18n.text("calendar.scroll_next")
}
