package de.teltedex.caldavmail.ui

// Left over from InvitationCalendarPreview (its pieces are merged into ui/InvitationCalendarPreview.kt).
// These parts belong to the touch version of the enlarged preview and do not compile on the desktop:
// - the team loader over loadTeamPrivatePageEvents/resolveTeamPageTitle (the desktop loads team events with
//   loadTeamInvitationEvents over visibleTeamCalendarEvents);
// - the grid slot selection (invitationGridEventInput, InvitationPreviewPlan.touchedRule) and the proposal bar
//   that sends over AccountMessageSender.send(MailDraft)/saveDraft with invitationProposalDraft/userFacingError.
//   The desktop week view has no slot selection; the enlarged preview proposes a new time with the later
//   handlers merged into the base (onProposeToggle, the proposal fields over ProposalEditor, the proposal
//   dragged in the week view through onEditClick, sent by submitInvitationProposal).
// They stood in InvitationCalendarPreview(...) as the onCreateEventEnd argument of PlatformCalendarView and,
// below the view, inside its Box.

private suspend fun loadTeamEvents(
    teams: TeamCalendarReadState,
    filters: Set<String>,
    window: CalendarWindow,
    i18n: MorgaI18n,
    calendarNames: Map<String, String>
): Result<List<CalendarEvent>> {
    // Taken from the state passed in, so events of team calendars missing from that state are
    // dropped.
    val currentCalendars = teams.calendars.map { it.sourceId }.toSet()
    // The result is a Result, so a failed team load marks the preview failed while the other
    // sources still show.
    return tryRun {
        // Default moves the filtering and renaming off the caller's thread. Unconfined is handed
        // to the loader, so work it dispatches there starts on this same Default thread instead of
        // switching again.
        withContext(Dispatchers.Default) {
            // After loading, description is replaced by the resolved page title. calendarName
            // falls back to the event's own value when calendarNames has no entry for its id.
            loadTeamPrivatePageEvents(
                manifest = teams,
                filter = filters,
                fromEpochMillis = window.fromEpochMillis,
                toEpochMillis = window.toEpochMillis,
                dispatcher = Dispatchers.Unconfined
            )
                // Only events of team calendars still present in the current
                // state are kept; the selected team calendar supplies the
                // display name.
                .filter { it.calendarId in currentCalendars }
                .map { event ->
                    event.copy(
                        description = resolveTeamPageTitle(event, i18n),
                        calendarName = calendarNames[event.calendarId] ?: event.calendarName
                    )
                }
        }
    }
}

// onCreateEventEnd argument of PlatformCalendarView:
                        onCreateEventEnd = { start, end ->
                            account?.let {
                                // Grid selections become proposals only with an account. A null
                                // result from invitationGridEventInput is ignored.
                                invitationGridEventInput(
                                    invitation, start, end, planned.touchedRule.value
                                )?.let { button -> proposalInput.value = button }
                            }
                        },

// Proposal bar inside the Box of the enlarged preview:
                    proposalInput.value?.let { pending ->
                        Row(
                            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)
                                .fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // weight(1f) lets the text take only the width the two buttons leave.
                            // Two lines with an ellipsis keep long text from pushing the buttons
                            // off the bar.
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
                            // Clearing proposalInput removes this whole bar, since the bar is
                            // drawn only while a selection exists. The button is disabled while a
                            // send runs.
                            TextButton(
                                enabled = !sending.value,
                                onClick = {
                                    proposalInput.value = null
                                    proposalFeedback.value = null
                                }
                            ) { Text(tr("common.cancel")) }
                            // Without a sender, the selection goes only to proposalFallback. With
                            // a sender, the proposal is mailed when the account may counter and is
                            // otherwise saved as a draft; if sending fails it is kept as a saved
                            // draft instead. Either path counts as submitted. The fallback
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
                                        // For example, a selection with the occurrence's own start
                                        // and end passes false, so the preview only closes and
                                        // proposalFallback is not called.
                                        choose(proposal.startEpochMillis != occurrence.startEpochMillis ||
                                            proposal.endEpochMillis != occurrence.endEpochMillis)
                                    } else jobs.launch {
                                        // Both buttons read sending, so they stay disabled until
                                        // the finally below clears it.
                                        sending.value = true
                                        // This outer try is there for its finally. Errors from
                                        // sending or saving are handled by the inner catch.
                                        try {
                                            // The proposal becomes the selected occurrence before
                                            // the send, so it stays selected even when both
                                            // sending and saving fail.
                                            selectedOccurrence.value = proposal
                                            // Kept in proposalDraft so the fallback save below
                                            // reuses the same draft that failed to send.
                                            proposalDraft.value = invitationProposalDraft(
                                                context = i18n,
                                                account = account,
                                                invitation = invitation,
                                                proposed = proposal
                                            )
                                            // canCounter decides whether the draft is mailed or
                                            // only saved. Either call counts as submitted once it
                                            // returns.
                                            try {
                                                // The draft is assigned just above in this same
                                                // coroutine, so the non-null assertion holds.
                                                if (canCounter) proposalSender.send(proposalDraft.value!!)
                                                else proposalSender.saveDraft(proposalDraft.value!!)
                                                // Set before choose, because choose closes the
                                                // preview.
                                                proposalSubmitted.value = true
                                                choose(proposal.startEpochMillis != occurrence.startEpochMillis ||
                                                    proposal.endEpochMillis != occurrence.endEpochMillis)
                                            } catch (error: Exception) {
                                                // Cancellation must propagate to end the coroutine.
                                                // It must not be reported as a failed proposal or
                                                // trigger the draft fallback.
                                                if (error is CancellationException) throw error
                                                // Reached only after send or saveDraft threw
                                                // something other than a cancellation.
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
                                                        // The feedback reports the save error, not the
                                                        // earlier send error.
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
