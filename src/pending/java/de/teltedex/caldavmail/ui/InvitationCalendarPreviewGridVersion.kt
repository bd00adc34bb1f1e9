/*
 * Renders an invitation preview card in Compose, with a title, status notes and a calendar grid
 * that has window navigation, plus controls for proposing a new time for the invited occurrence.
 * The grid callbacks and buttons share mode and proposal state: picking, proposalInput,
 * proposalDraft, proposalSubmitted, proposalFeedback, sending and focusEpoch. Each move into or
 * out of proposal mode clears the proposal fields together. Sending either reports the input's
 * error key, hands off to proposalFallback when canCounter is false, or launches proposalSender on
 * jobs and settles state in its completion callback. responseContent appears only while not
 * picking.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import kotlinx.coroutines.launch

/**
 * Lays out the preview top to bottom: the summary, optional notes, navigation, the grid, the
 * proposal fields or summary, the buttons and the response area; desktop is passed through to
 * window shifting and the grid.
 */
@Composable
internal fun InvitationCalendarPreview(
    invitation: CalendarInvitationDetails,
    occurrence: CalendarEvent,
    events: InvitationPreviewData,
    desktop: Boolean,
    account: AccountDraft?,
    temporaryOccurrences: List<CalendarEvent>,
    responseContent: @Composable () -> Unit
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(invitation.summary, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The note appears whenever any temporary occurrence is passed, even if it is not the one
        // shown.
        if (temporaryOccurrences.isNotEmpty()) Text(tr("invitation.preview_temporary"), style = MaterialTheme.typography.bodySmall)
        // The chosen occurrence's own date and time are shown only for a series while a proposal
        // is being picked, because a series can have many occurrences to pick from.
        if (preview.series && picking) {
            Text(tr("invitation.preview_occurrence", "date" to calendarInputDate(occurrence.startEpochMillis), "time" to calendarInputTime(occurrence.startEpochMillis)), style = MaterialTheme.typography.bodySmall)
        }
        if (events.failed) Text(tr("invitation.preview_incomplete"), color = MaterialTheme.colorScheme.error)

        // Calendar window navigation: previous window, pick a date, next window
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Incrementing focusEpoch here feeds the grid's resetEpoch, so the grid re-focuses on
            // the shifted window rather than keeping its own scroll position.
            TextButton(
                onClick = {
                    viewWindow = shiftPreviewWindow(viewWindow, desktop, -1)
                    focusEpoch++
                },
                modifier = Modifier.semantics { contentDescription = i18n.tr("calendar.previous") },
            ) { Text("‹") }
            // The label shows the current window and opens the date chooser through the chooseDate
            // flag.
            TextButton(onClick = { chooseDate = true }) {
                Text(previewWindowLabel(viewWindow, focusEpoch))
            }
            TextButton(
                onClick = {
                    viewWindow = shiftPreviewWindow(viewWindow, desktop, 1)
                    focusEpoch++
                },
                modifier = Modifier.semantics { contentDescription = i18n.tr("calendar.next") },
            ) { Text("›") }
        }

        // gridReference is set to the occurrence when proposal mode is entered and cleared on
        // leaving, so outside proposal mode the grid centres on the occurrence argument.
        val gridEvent = gridReference ?: occurrence
        InvitationPreviewCalendarGrid(
            desktop = desktop,
            events = gridEvents,
            sourceEvent = gridEvent,
            preferences = preferences,
            modifier = Modifier.weight(1f),
            resetEpoch = focusEpoch,
            onVisibleWindowChanged = { value -> viewWindow = value },
            onOccurrenceSelected = { value ->
                if (!sending) {
                    // Picking an occurrence switches into proposal mode and drops any earlier
                    // proposal, feedback and inspected item; taps are ignored while a reply is
                    // being sent.
                    selectedOccurrence = value
                    picking = true
                    proposalInput = null
                    proposalDraft = ""
                    proposalSubmitted = false
                    proposalFeedback = null
                    inspected = null
                }
            },
            onProposalMoved = { start ->
                if (picking && !sending) {
                    // A drag keeps the duration of the current proposal, or of the occurrence when
                    // none exists yet, and moves its start to the dropped time.
                    proposalInput = invitationProposalInput(proposed ?: occurrence, start)
                    proposalDraft = ""
                    proposalSubmitted = false
                    proposalFeedback = null
                }
            },
            proposedEvent = proposed.takeIf { picking && !sending },
            onNavigateToDate = { event ->
                if (picking && !sending && proposed != null) {
                    // The proposal is re-seeded from the target event only when one already
                    // exists, but focusEpoch is bumped in every case so the grid jumps to the
                    // date.
                    proposalInput = invitationProposalInput(event, event.startEpochMillis)
                    proposalDraft = ""
                    proposalSubmitted = false
                    proposalFeedback = null
                }
                focusEpoch++
            },
        )
        // Copying into a local val lets the null check below smart-cast, which a mutable state
        // property does not allow.
        val currentProposal = proposalInput
        if (picking && currentProposal != null) {
            InvitationProposalFields(
                input = currentProposal,
                enabled = !sending,
                onInputChanged = ::updateProposalInput,
            )
        } else if (proposed != null) {
            // All-day proposals show a date range; timed ones show the start date, the start time
            // and the full end date and time, so spans across midnight stay readable.
            if (proposed.allDay) {
                Text(tr("calendar.all_day") + ": " + displayStartDate(proposed) + " – " + displayEndDate(proposed))
            } else {
                Text(tr("invitation.preview_proposed", "date" to calendarInputDate(proposed.startEpochMillis), "start" to calendarInputTime(proposed.startEpochMillis), "end" to "${calendarInputDate(proposed.endEpochMillis)} ${calendarInputTime(proposed.endEpochMillis)}"))
            }
        }
        proposalFeedback?.let { Text(it) }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            // Without an account no reply can be sent, so the propose/back toggle is hidden.
            if (account != null) {
                TextButton(
                    onClick = {
                        if (picking) {
                            // Leaving proposal mode returns the grid to the occurrence and, like
                            // entering it, clears all proposal fields.
                            picking = false
                            gridReference = null
                        } else {
                            picking = true
                            gridReference = occurrence
                        }
                        proposalInput = null
                        proposalDraft = ""
                        proposalSubmitted = false
                        proposalFeedback = null
                        focusEpoch++
                    },
                    enabled = !sending,
                ) {
                    Text(tr(if (picking) "common.back" else "invitation.propose_new_time"))
                }
            }
            // Cancel is disabled during sending so the preview cannot close while the reply job
            // still writes back into its state.
            TextButton({ closePreview() }, enabled = !sending) { Text(tr("common.cancel")) }
        }
        if (proposed != null && account != null) {
            // Enabled only when no send is running, nothing was submitted yet and the current
            // input has no error key.
            Button(
                onClick = {
                    val input = proposalInput
                    if (input == null) return@Button
                    val errorKey = input.errorKey
                    if (errorKey != null) {
                        // The input's error key is translated and shown instead of sending.
                        proposalFeedback = i18n.tr(errorKey)
                        return@Button
                    }
                    if (!canCounter) {
                        // When a counter-proposal cannot be sent, the menu is collapsed and the
                        // proposed event and draft text go to proposalFallback.
                        expanded = false
                        proposalFallback(proposed, proposalDraft)
                        return@Button
                    }
                    sending = true
                    jobs.launch {
                        proposalSender.sendInvitationProposalReply(
                            account,
                            invitation,
                            occurrence,
                            proposed,
                            proposalDraft,
                            deliveryJobs,
                        ) { error ->
                            sending = false
                            // On failure the error text is shown and proposal mode stays open for
                            // another try; on success the mode ends and proposalSubmitted keeps
                            // the send button disabled.
                            if (error != null) {
                                proposalFeedback = error
                            } else {
                                picking = false
                                proposalSubmitted = true
                                proposalInput = null
                                proposalDraft = ""
                                proposalFeedback = null
                            }
                        }
                    }
                },
                enabled = !sending && !proposalSubmitted && proposalInput?.errorKey == null,
            ) {
                // The fallback label reuses the propose text and cuts it before the ellipsis
                // character.
                Text(if (canCounter) tr("invitation.send_counterproposal") else tr("invitation.propose_new_time").substringBefore("…"))
            }
        }
        // Response controls are capped at 230 dp and scroll, so they cannot push the grid off
        // screen.
        if (!picking) Column(Modifier.fillMaxWidth().heightIn(max = 230.dp).verticalScroll(rememberScrollState())) { responseContent() }
    }
}
