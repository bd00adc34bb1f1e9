/*
 * Small helpers for the invitation preview calendar: a date label for the visible window, a guard
 * that turns a time-slot click into a proposed time, and accessibility descriptions for the scroll
 * controls. The click handler only mutates the proposal state holders it is handed, through
 * pickProposalTime.
 */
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
private fun RowScope.focusDateLabel(
    viewWindow: CalendarWindow?,
    focusEpoch: Long,
) {
    // Labels the window's start when a window is present; with a null window, the label falls back
    // to focusEpoch instead.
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
    // Clicks count only while picking and not while sending, so the proposal state stays unchanged
    // during submission.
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

private fun scrollPreviousDescription(
    i18n: MorgaI18n,
    semantics: SemanticsPropertyReceiver,
) {
    // The localized text replaces any content description set earlier on this receiver.
    semantics.contentDescription = i18n.text("calendar.scroll_previous")
}

private fun scrollNextDescription(
    i18n: MorgaI18n,
    semantics: SemanticsPropertyReceiver,
) {
    // Mirrors the previous-scroll description with its own i18n key.
    semantics.contentDescription = i18n.text("calendar.scroll_next")
}
