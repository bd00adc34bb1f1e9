package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.InvitationPreviewPlan
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.invitationPreviewConflicts
import de.teltedex.caldavmail.domain.invitationPreviewRange
import de.teltedex.caldavmail.domain.invitationPreviewStoredMatches
import de.teltedex.caldavmail.domain.invitationInlinePreview
import de.teltedex.caldavmail.domain.invitationPreviewSameStoredSlot

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun InvitationCalendarPreview(
    invitation: CalendarInvitationDetails, preferences: MailPreferences,
    desktop: Boolean,
    account: AccountDraft?, proposalFallback: (Long, Long) -> Unit,
    eventProvider: (@Composable (MailPreferences, CalendarWindow) -> InvitationPreviewData?)? = null,
    proposalSender: AccountMessageSender? = null,
    importCompletedRevision: Int = 0,
    responseContent: @Composable () -> Unit
) {
    val i18n = LocalMorgaI18n.current
    val jobs = rememberCoroutineScope()
    val deliveryJobs = LocalCalendarCancellationScope.current
    val accountKey = account?.accountKey()
    // All state is keyed on the invitation and account, so switching either one starts with a
    // fresh, closed preview.
    val preview = remember(invitation, accountKey) {
        mutableStateOf<InvitationPreviewPlan?>(null)
    }
    val previewFailed = remember(invitation, accountKey) { mutableStateOf(false) }
    val expanded = remember(invitation, accountKey) { mutableStateOf(false) }
    val viewWindow = remember(invitation, accountKey) { mutableStateOf<CalendarWindow?>(null) }
    val selectedOccurrence = remember(invitation, accountKey) { mutableStateOf<CalendarEvent?>(null) }
    val picking = remember(invitation, accountKey) { mutableStateOf(false) }
    val proposalInput = remember(invitation, accountKey) { mutableStateOf<InvitationProposalInput?>(null) }
    val proposalSubmitted = remember(invitation, accountKey) { mutableStateOf(false) }
    val proposalDraft = remember(invitation, accountKey) { mutableStateOf<MailDraft?>(null) }
    val sending = remember(invitation, accountKey) { mutableStateOf(false) }
    val proposalFeedback = remember(invitation, accountKey) { mutableStateOf<String?>(null) }
    val preparedInvitation = invitation
    // The plan is built off the main thread. Cancellation, which happens when the invitation or
    // account changes, is rethrown so it is not shown as a failure. Any other exception switches
    // the placeholder text to the failure message.
    LaunchedEffect(preparedInvitation, accountKey) {
        try {
            preview.value = withContext(Dispatchers.Default) {
                invitationCalendarPreviewPlan(preparedInvitation)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) { previewFailed.value = true }
    }
    // The composable returns here until a plan exists. So the state remembered below is created
    // only once the plan is ready, and focusEpoch starts at that occurrence's start.
    val planned = preview.value ?: run {
        Text(tr(if (previewFailed.value) "invitation.preview_failed" else "invitation.preview_loading"))
        return
    }
    val occurrence = selectedOccurrence.value ?: planned.event
    val focusEpoch = remember(invitation, accountKey) { mutableStateOf(occurrence.startEpochMillis) }
    val gridReference = remember(invitation, accountKey) { mutableStateOf<CalendarEvent?>(null) }
    val chooseDate = remember(invitation, accountKey) { mutableStateOf(false) }
    val inspected = remember(invitation, accountKey) { mutableStateOf<CalendarEvent?>(null) }

    // closePreview resets only the dialog and proposal state. The selected occurrence and focus
    // are kept.
    fun closePreview() {
        expanded.value = false
        viewWindow.value = null
        picking.value = false
        gridReference.value = null
        proposalSubmitted.value = false
        proposalInput.value = null
        proposalDraft.value = null
        proposalFeedback.value = null
    }

    // A counterproposal needs an organizer, and the account must be among the attendees (compared
    // ignoring case).
    val canCounter = account != null && invitation.organizer.isNotBlank() &&
        invitation.attendees.any { it.equals(account.emailAddress, ignoreCase = true) }
    val (tentativeStart, tentativeEnd) = invitationPreviewRange(occurrence, preferences)
    // The query covers the union of the plan range, the tentative range and the window the grid
    // last reported. Long.MAX_VALUE and 0L leave the min and max unaffected when no window exists.
    // Example: plan 1_000..5_000, tentative 800..1_200, no window gives 800..5_000.
    val queryStart = minOf(
        planned.from, tentativeStart, viewWindow.value?.fromEpochMillis ?: Long.MAX_VALUE
    )
    val queryEnd = maxOf(planned.to, tentativeEnd, viewWindow.value?.toEpochMillis ?: 0L)
    val previewWindow = CalendarWindow(queryStart, queryEnd, "", 0, 1)
    // A provided event source takes precedence. If it returns null, events are loaded for the same
    // window.
    val providedEvents = eventProvider?.invoke(preferences, previewWindow)
    val events = providedEvents ?: rememberInvitationEvents(preferences, previewWindow, invitation.uid)
    // Published events that need no reply are only shown next to the calendar, not checked against themselves.
    val attachmentOnly = !invitation.actionable && invitation.method.trim().uppercase() in setOf("", "PUBLISH")
    // Stored copies of this invitation, matched by base UID, are left out so they are not counted
    // as conflicts with itself.
    val scheduling = events.events.filterNot { calendarBaseUid(it) == invitation.uid }
    // The third argument passes whether the event list is complete, meaning loaded and not failed.
    val conflicts = invitationPreviewConflicts(
        planned, if (attachmentOnly) scheduling else events.events,
        events.ready && !events.failed, preferences.invitationPreviewIncludeFree
    )
    val proposed = proposalInput.value?.event
    // Revision 0 means no import has happened yet. Each later revision closes an open preview.
    LaunchedEffect(importCompletedRevision) {
        if (importCompletedRevision > 0) {
            closePreview()
        }
    }
    val storedEvents = invitationPreviewStoredMatches(
        invitation, occurrence, events.events + events.stored, attachmentOnly
    )
    // When a whole series is previewed (no recurrence ID), stored single occurrences are not
    // listed. Otherwise only non-recurring stored entries count, and only those whose
    // recurrence-ID presence matches the occurrence's.
    val storedOccurrences = if (planned.series && occurrence.recurrenceId.isNullOrBlank()) {
        emptyList()
    } else storedEvents.filter { saved ->
        saved.recurrenceRule.isNullOrBlank() &&
            saved.recurrenceId.isNullOrBlank() == occurrence.recurrenceId.isNullOrBlank()
    }
    // Stored matches can also be in the loaded events. The same calendar, UID and start are drawn
    // once.
    val visibleStored = (events.events + storedOccurrences)
        .distinctBy { Triple(it.calendarId, it.uid, it.startEpochMillis) }
    // A tentative occurrence is hidden where a stored event already fills the same slot. For
    // attachment-only invitations, all tentative occurrences stay visible.
    val displayedOccurrences = if (attachmentOnly) planned.occurrences
    else planned.occurrences.filterNot { tentative ->
        visibleStored.any { invitationPreviewSameStoredSlot(tentative, it) }
    }
    val displayedEvents = (visibleStored + displayedOccurrences + listOfNotNull(proposed))
    // While the proposal covers exactly the original slot, only the proposal is drawn.
    val gridEvents = if (picking.value && proposed != null &&
        proposed.startEpochMillis == occurrence.startEpochMillis &&
        proposed.endEpochMillis == occurrence.endEpochMillis
    ) displayedEvents.filterNot { it == occurrence }
    else displayedEvents
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("invitation.preview_title"), style = MaterialTheme.typography.titleSmall)
        val stored = storedEvents.map { it.sourceName.ifBlank { it.calendarId } }.distinct()
        if (stored.isNotEmpty()) {
            Text(tr("invitation.import_existing", "calendar" to stored.joinToString(", ")), style = MaterialTheme.typography.bodySmall)
        }
        when {
            !events.ready -> Text(tr("invitation.preview_loading"))
            events.failed -> Text(
                tr("invitation.preview_incomplete"), color = MaterialTheme.colorScheme.error
            )
        }
        if (planned.series && events.ready) {
            Text(tr(
                "invitation.preview_series",
                "conflicts" to conflicts.conflicts, "count" to conflicts.checked
            ))
            // The plan end is exclusive, so one millisecond is subtracted to show the last
            // included day.
            Text(tr(
                "invitation.preview_range",
                "from" to calendarInputDate(planned.from),
                "to" to calendarInputDate(planned.to - 1)
            ), style = MaterialTheme.typography.bodySmall)
            if (planned.limited) {
                Text(
                    tr("invitation.preview_limited"),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else if (events.ready && conflicts.conflicts > 0) {
            Text(tr("invitation.preview_busy"))
        } else if (events.ready && !events.failed) {
            Text(tr("invitation.preview_free"))
        }
        if (invitationInlinePreview(occurrence)) {
            Text(
                "${calendarInputDate(tentativeStart)} ${calendarInputTime(tentativeStart)} – " +
                    "${calendarInputDate(tentativeEnd)} ${calendarInputTime(tentativeEnd)}",
                style = MaterialTheme.typography.bodySmall
            )
            // The proposal marker is left out of the inline excerpt.
            InvitationTimeExcerpt(occurrence, displayedEvents.filterNot {
                it.resourceId == "@invitation-time-proposal"
            }, preferences)
        }
        // These buttons list stored copies that sit elsewhere. For attachment-only invitations
        // that means copies that do not overlap the tentative range. The half-open test means
        // touching edges do not overlap: 10:00–11:00 does not overlap 11:00–12:00. For all other
        // invitations it means copies not in the occurrence's own slot.
        storedOccurrences.filter { saved ->
            if (attachmentOnly) {
                !(saved.startEpochMillis < tentativeEnd && saved.endEpochMillis > tentativeStart)
            } else !invitationPreviewSameStoredSlot(occurrence, saved)
        }.forEach { saved ->
            TextButton(onClick = {
                focusEpoch.value = saved.startEpochMillis
                gridReference.value = occurrence
                expanded.value = true
            }) {
                Text(tr(
                    "invitation.open_calendar",
                    "calendar" to saved.sourceName.ifBlank { saved.calendarId }
                ))
            }
        }
        // For attachment-only invitations, the grid is referenced to the first stored occurrence
        // if there is one.
        TextButton(onClick = {
            focusEpoch.value = occurrence.startEpochMillis
            gridReference.value = if (attachmentOnly) storedOccurrences.firstOrNull() else null
            expanded.value = true
        }) {
            Text(tr("invitation.preview_open"))
        }
    }
    if (chooseDate.value) {
        SingleDateSelectionDialog(
            initialDate = calendarInputDate(focusEpoch.value),
            title = tr("invitation.preview_open"),
            onDismiss = { chooseDate.value = false }
        ) { date ->
            SettingsStore.parseCalendarDate(date)?.let { focusEpoch.value = it }
        }
    }
    inspected.value?.let { event ->
        AlertDialog(
            onDismissRequest = { inspected.value = null },
            confirmButton = {
                TextButton(onClick = { inspected.value = null }) { Text(tr("common.close")) }
            },
            title = { Text(event.summary) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "${calendarInputDate(event.startEpochMillis)} ${calendarInputTime(event.startEpochMillis)} – " +
                            "${calendarInputDate(event.endEpochMillis)} ${calendarInputTime(event.endEpochMillis)}"
                    )
                    if (event.location.isNotBlank()) Text(event.location)
                    if (event.availability.isNotBlank()) {
                        Text(tr("invitation.availability", "value" to event.availability))
                    }
                }
            }
        )
    }
    // Dismissal is ignored while a proposal is being sent. The back handler and the close buttons
    // follow the same rule.
    if (expanded.value) Dialog(
        onDismissRequest = {
            if (!sending.value) {
                closePreview()
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = if (desktop) {
                Modifier.fillMaxSize().padding(24.dp)
            } else Modifier.fillMaxSize(),
            shape = if (desktop) {
                RoundedCornerShape(24.dp)
            } else RectangleShape,
            color = MaterialTheme.colorScheme.surface
        ) {
            PlatformAdaptivePreviewBackHandler(enabled = expanded.value && !sending.value) {
                closePreview()
            }
            Column(
                modifier = Modifier.fillMaxSize().padding(if (desktop) 24.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (desktop) Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(invitation.summary, style = MaterialTheme.typography.titleLarge)
                        Text(
                            tr("invitation.header_hint"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    PlatformAdaptiveFullscreenButton(
                        fullscreen = true,
                        enabled = !sending.value,
                        onClick = {
                            closePreview()
                        }
                    )
                }
                // 604_800_000 ms is 7 × 86_400_000, one week, counted from the week start
                // mondayForDate returns.
                IconButton(onClick = {
                    focusEpoch.value = mondayForDate(focusEpoch.value) - 604_800_000L
                }) {
                    MorgaSymbolIcon(
                        "calendar_view_week",
                        contentDescription = tr("calendar.previous_week")
                    )
                }
                TextButton(onClick = {
                    chooseDate.value = true
                }) {
                    Text(tr("invitation.preview_jump_date"))
                }
                // 15 × 60_000 ms puts the focus 15 minutes before the current time.
                TextButton(onClick = {
                    focusEpoch.value = currentTimeMillis() - 15 * 60_000L
                }) {
                    Text(tr("invitation.preview_current_time"))
                }
                IconButton(onClick = {
                    focusEpoch.value = mondayForDate(focusEpoch.value) + 604_800_000L
                }) {
                    MorgaSymbolIcon(
                        "calendar_view_week",
                        contentDescription = tr("calendar.next_week")
                    )
                }
                TextButton(
                    enabled = !sending.value,
                    onClick = {
                        closePreview()
                    }
                ) { Text(tr("common.close")) }
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    PlatformCalendarView(
                        invitationCacheScope = invitation.uid,
                        preferences = preferences,
                        permissionGranted = true,
                        requestPermissionOnAvailable = false,
                        temporaryEvents = gridEvents,
                        temporaryCalendarId = "@invitation-preview",
                        allowTemporarySourceEventEdit = true,
                        inlineSelectionEnabled = true,
                        focusedStartEpochMillis = focusEpoch.value,
                        focusedEndEpochMillis = invitationPreviewFocusEnd(focusEpoch.value, preferences),
                        showCalendarNavigation = false,
                        keepImportedDayRequested = true,
                        onEventRange = { start, end ->
                            if (start != null && end != null) {
                                // Only a complete range widens the query window. A null bound
                                // leaves the previous window in place.
                                viewWindow.value = CalendarWindow(start, end, "", 0, 1)
                            }
                        },
                        onCreateEventEnd = { start, end ->
                            account?.let {
                                // Grid selections become proposals only with an account. A null
                                // result from invitationGridEventInput is ignored.
                                invitationGridEventInput(
                                    invitation, start, end, planned.touchedRule.value
                                )?.let { button -> proposalInput.value = button }
                            }
                        },
                        onTemporaryEventSelected = {
                            inspected.value = if (it.resourceId == "@invitation-time-proposal") {
                                null
                            } else it
                        },
                        onEventDragEnd = {},
                        bottomContentInset = 88.dp,
                        requestEventEdit = null,
                        requestSettings = 0,
                        selectionCancellationRevision = 0,
                        cancellationScope = deliveryJobs
                    )
                    proposalInput.value?.let { pending ->
                        Row(
                            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)
                                .fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                tr(
                                    "invitation.proposal_selected",
                                    "date" to calendarInputDate(pending.start),
                                    "start" to calendarInputTime(pending.start),
                                    "end" to calendarInputTime(pending.end)
                                ),
                                modifier = Modifier.weight(1f),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            TextButton(
                                enabled = !sending.value,
                                onClick = {
                                    proposalInput.value = null
                                    proposalFeedback.value = null
                                }
                            ) { Text(tr("common.cancel")) }
                            // Without a sender, the selection goes only to proposalFallback. With
                            // a sender, the proposal is mailed, and if sending fails it is kept as
                            // a saved draft instead. Either path counts as submitted. The fallback
                            // fires only when the start or end differs from the occurrence.
                            TextButton(
                                enabled = !sending.value,
                                onClick = {
                                    val proposal = pending.event
                                    val choose = { propose: Boolean ->
                                        if (propose) {
                                            // The selected time is handed to proposalFallback only
                                            // when a proposal is actually made. The preview closes
                                            // in every case.
                                            selectedOccurrence.value = proposal
                                            proposalFallback(proposal.startEpochMillis, proposal.endEpochMillis)
                                        }
                                        closePreview()
                                    }
                                    if (sending.value) Unit
                                    else if (proposalSender == null) {
                                        choose(proposal.startEpochMillis != occurrence.startEpochMillis ||
                                            proposal.endEpochMillis != occurrence.endEpochMillis)
                                    } else jobs.launch {
                                        sending.value = true
                                        try {
                                            // The proposal becomes the selected occurrence before
                                            // the send, so it stays selected even when both
                                            // sending and saving fail.
                                            selectedOccurrence.value = proposal
                                            proposalDraft.value = invitationProposalDraft(
                                                context = i18n,
                                                account = account,
                                                invitation = invitation,
                                                proposed = proposal
                                            )
                                            try {
                                                // The draft is assigned just above in this same
                                                // coroutine, so the non-null assertion holds.
                                                proposalSender.send(proposalDraft.value!!)
                                                proposalSubmitted.value = true
                                                choose(proposal.startEpochMillis != occurrence.startEpochMillis ||
                                                    proposal.endEpochMillis != occurrence.endEpochMillis)
                                            } catch (error: Exception) {
                                                // Cancellation must propagate to end the coroutine.
                                                // It must not be reported as a failed proposal or
                                                // trigger the draft fallback.
                                                if (error is CancellationException) throw error
                                                val savedProposal = proposalDraft.value
                                                if (savedProposal != null) {
                                                    try {
                                                        // NonCancellable lets the draft save finish even if
                                                        // the scope is cancelled while the send error is
                                                        // being handled. A cancellation raised by saveDraft
                                                        // itself is still rethrown below.
                                                        withContext(NonCancellable) {
                                                            proposalSender.saveDraft(savedProposal)
                                                        }
                                                        proposalSubmitted.value = true
                                                        choose(proposal.startEpochMillis != occurrence.startEpochMillis ||
                                                            proposal.endEpochMillis != occurrence.endEpochMillis)
                                                    } catch (saveError: Exception) {
                                                        if (saveError is CancellationException) throw saveError
                                                        proposalFeedback.value = userFacingError(
                                                            i18n,
                                                            saveError,
                                                            "invitation.proposal_failed"
                                                        )
                                                    }
                                                } else proposalFeedback.value = userFacingError(i18n, error, "invitation.proposal_failed")
                                            }
                                        } finally {
                                            // Sending is cleared on every exit, including
                                            // cancellation, so the buttons and the dialog
                                            // dismissal become usable again.
                                            sending.value = false
                                        }
                                    }
                                }
                            ) {
                                // Sending is offered only when a sender exists and the account may
                                // counter. Without a sender the proposal goes to the form.
                                // Otherwise it is saved.
                                Text(tr(
                                    if (canCounter && proposalSender != null) {
                                        "invitation.send_counterproposal"
                                    } else if (proposalSender == null) "invitation.proposal_form" else "invitation.save_counterproposal"
                                ))
                            }
                        }
                    }
                }
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    proposalFeedback.value?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (proposalSubmitted.value) responseContent()
                }
            }
        }
    }
}
