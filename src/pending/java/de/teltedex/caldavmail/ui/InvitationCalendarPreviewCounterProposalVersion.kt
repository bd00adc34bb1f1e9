/*
 * Shows a button that turns an edited time proposal for a calendar invitation into either a sent
 * counter-proposal or a draft in the user's own calendar. The proposal input starts from the
 * selected occurrence and becomes start and end epoch millis in the zone from TimeUtils. A click
 * hands those times to the fallback callback, or launches a send through the account's sender.
 * Per-invitation state is keyed on the deep link, so it resets when another invitation is shown.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Composable
fun InvitationCalendarPreview(
    account: AccountDraft,
    invitation: CalendarInvitationDetails,
    proposalSender: AccountMessageSender?,
    i18n: MorgaI18n,
    onProposeInOwnCalendar: ((Long, Long) -> Unit)?,
    onSubmitted: (CalendarInvitationDetails, InvitationResponseKind) -> Unit,
    onRead: () -> Unit,
    onThrottled: () -> Unit,
    onDraftsChanged: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val jobs = rememberCoroutineScope()
    // A SupervisorJob keeps one failed delivery child from cancelling its siblings; this scope is
    // passed to the sender rather than used here.
    val deliveryJobs = remember { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    // An invitation without occurrences previews its single event, so the list is never empty.
    val previewEvents = invitation.occurrences
        .ifEmpty { listOf(invitation.event) }
    var selectedIndex by rememberSaveable(invitation.deepLink) { mutableIntStateOf(0) }
    // An index past the end falls back to the invitation's own event, e.g. index 3 with two
    // occurrences.
    val selectedEvent = previewEvents.getOrElse(selectedIndex) { invitation.event }
    var expanded by remember { mutableStateOf(false) }
    var sending by remember(invitation.deepLink) { mutableStateOf(false) }
    var picking by remember(invitation.deepLink) { mutableStateOf(false) }
    var proposalInput by remember(invitation.deepLink) {
        // Built from the occurrence selected at first composition; a later selection change does
        // not rebuild it, since only the deep link is a key.
        mutableStateOf<InvitationProposalInput?>(InvitationProposalInput.fromEvent(selectedEvent))
    }
    var proposalDraft by remember(invitation.deepLink) { mutableStateOf<CalendarEvent?>(null) }
    var proposalSubmitted by remember(invitation.deepLink) { mutableStateOf(false) }
    var proposalFeedback by remember(invitation.deepLink) { mutableStateOf<String?>(null) }
    val zone = TimeUtils.zoneId()
    // Null when there is no input or it cannot form an event, and then no button is shown.
    val proposed = proposalInput?.toEventOrNull(selectedEvent, zone)
    val canCounter = proposalSender != null

    onProposeInOwnCalendar?.let { proposalFallback ->
        if (proposed != null) {
            Button(
                enabled = !sending && !proposalSubmitted,
                onClick = {
                    val input = proposalInput
                    if (input?.errorKey != null || sending || proposalSubmitted) {
                        return@Button
                    }
                    val start = proposed.startEpochMillis
                    val end = proposed.endEpochMillis
                    if (!canCounter) {
                        // Without a sender the proposal is handed over as a draft in the own calendar.
                        proposalFallback(start, end)
                        expanded = false
                    } else {
                        // Set before launching so the button disables at once.
                        sending = true
                        jobs.launch {
                            try {
                                val sender = checkNotNull(proposalSender)
                                sender.sendCounterProposal(
                                    account, invitation, selectedEvent, start, end, i18n, deliveryJobs,
                                )
                                proposalDraft = null
                                proposalSubmitted = true
                                proposalFeedback = null
                                picking = false
                            } catch (error: Exception) {
                                // The submitted flag stays false, so the user can retry after
                                // reading the message.
                                proposalFeedback = error.message
                            } finally {
                                // Cleared on both success and failure.
                                sending = false
                            }
                        }
                    }
                },
            ) {
                Text(
                    text = tr(
                        if (canCounter) "invitation.preview_send_proposal" else "invitation.preview_open_draft",
                    ),
                )
            }
        }
    }
}
