/*
 * Records a counter-proposal of a new time for an invitation and shows the chosen answer locally.
 * It checks calendar mail access, finds the account that owns the calendar and its participant
 * address, and queues the proposal. It then writes updated copies of the affected events to the
 * event store and points the open editor draft at the updated event. Sync and reminder scheduling
 * run only after those writes succeed. Any failure becomes a message in eventSaveErrorState, and
 * savingEventState is cleared in every case.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarParticipantAddress
import de.teltedex.caldavmail.domain.invitationReplyMailAccount
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync

internal suspend fun proposeNewTime(
    accounts: List<AccountDraft>,
    noInvitationAccountText: String,
    mutationQueue: CalendarMutationQueue,
    option: AccountCalendarOption,
    original: CalendarEvent,
    answer: InvitationAnswer,
    proposedStart: Long,
    proposedEnd: Long,
    comment: String,
    draft: CalendarEventDraft,
    calendarI18n: MorgaI18n,
    cloudController: MorgaCloudController,
    events: List<CalendarEvent>,
    eventStore: CalendarEventStore,
    eventDraftState: MutableState<CalendarEventDraft?>,
    eventSaveErrorState: MutableState<String?>,
    savingEventState: MutableState<Boolean>,
) {
    try {
        requireCalendarMailAccess(cloudController, calendarI18n)
        // The account match ignores case, so an accountEmail that differs only in letter case
        // still finds the account.
        val invitingAccount = accounts.firstOrNull { it.accountKey().equals(option.accountEmail, true) }
            ?: error("Das Kalenderkonto wurde nicht gefunden.")
        val participant = invitingAccount.calendarParticipantAddress()
        if (participant.isBlank()) error(noInvitationAccountText)
        // The result is discarded. This call only stops early, before anything is queued, when no
        // account can send the invitation reply.
        invitingAccount.invitationReplyMailAccount(accounts)
            ?: error(noInvitationAccountText)
        mutationQueue.enqueueProposal(
            accountEmail = invitingAccount.accountKey(),
            calendar = option.calendar,
            sourceId = option.id,
            event = original,
            answer = answer,
            proposedStartEpochMillis = proposedStart,
            proposedEndEpochMillis = proposedEnd,
            comment = comment,
            recurrenceScope = draft.recurrenceScope,
        )
        // Adding the pair to the map replaces any existing entry for the participant, so the
        // participant's own status becomes the answer.
        val updated = original.copy(
            participationStatus = answer,
            attendeeStatuses = original.attendeeStatuses + (participant to answer),
        )
        // For a series, only events already in events are updated; occurrences outside the
        // loaded window are not touched here.
        val updatedEvents = if (draft.recurrenceScope == CalendarRecurrenceScope.SERIES) {
            events.filter { it.sameCalendarSeries(original) }.map { event ->
                event.copy(
                    participationStatus = answer,
                    attendeeStatuses = event.attendeeStatuses + (participant to answer),
                )
            }
        } else {
            listOf(updated)
        }
        updatedEvents.forEach { changed ->
            eventStore.upsert(option.id, option.calendar.displayName, changed, cloudEligible = false, replaceAttachments = false)
        }
        // Keeps the editor on the event the user opened. If the series filter returned no matching
        // event, the single updated copy is used instead.
        val selected = updatedEvents.firstOrNull {
            calendarEventEditorKey(it) == calendarEventEditorKey(original)
        } ?: updated
        eventDraftState.value = draft.copy(original = selected)
        scheduleCalendarMutationSync()
        scheduleCalendarEventReminders()
        eventSaveErrorState.value = null
    } catch (error: Throwable) {
        // Each error from the steps above becomes a translated message through safeUiError instead
        // of propagating to the caller.
        eventSaveErrorState.value = calendarI18n.text(error.safeUiError())
    } finally {
        savingEventState.value = false
    }
}
