/*
 * Records the user's answer to a calendar invitation and can also send a reply to the organizer.
 * For events with local origin, the participation is written straight to the event store and any
 * reply mail is sent after that. Other events are answered through the mutation queue, in one of
 * three ways: as a batch over the given occurrences, as a whole series, or as one instance. In the
 * last two cases the affected events are also patched in the local store until sync runs. Results
 * go back through Compose state: the editor draft, a counter that is bumped to signal a change,
 * error texts, and the saving flag, which the finally block clears on every path.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.calendarParticipantAddress
import de.teltedex.caldavmail.domain.invitationReplyMailAccount
import de.teltedex.caldavmail.domain.localInvitationAccount
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync

/** Antwortet als CalDAV-Teilnehmer, als lokaler Teilnehmer oder per iTIP in einem Mailkonto. */
internal suspend fun respondToEventSave(
    notifyOrganizer: Boolean,
    original: CalendarEvent,
    accounts: List<AccountDraft>,
    noInvitationAccountText: String,
    messageSender: AccountMessageSender,
    answer: InvitationAnswer,
    comment: String,
    eventStore: CalendarEventStore,
    draft: CalendarEventDraft,
    localCalendarMailFailureText: String,
    replyOption: CalendarSeriesReplyOption,
    occurrences: List<CalendarEvent>,
    mutationQueue: CalendarMutationQueue,
    option: AccountCalendarOption,
    calendarI18n: MorgaI18n,
    cloudController: MorgaCloudController,
    events: List<CalendarEvent>,
    eventDraft: MutableState<CalendarEventDraft?>,
    calendarMutationRequest: MutableIntState,
    eventSaveError: MutableState<String?>,
    calendarMailNotices: MutableState<Set<String>>,
    calendarMailError: MutableState<String?>,
    showSeriesReplies: MutableState<Boolean>,
    savingEvent: MutableState<Boolean>
) {
    try {
        // The access check runs only when the organizer will be notified; if it fails, it throws,
        // and the catch below turns that into eventSaveError.
        if (notifyOrganizer) requireCalendarMailAccess(cloudController, calendarI18n)
        if (original.origin == CalendarEventOrigin.MORGA_LOCAL) {
            val account = original.localInvitationAccount(accounts)
                ?: error(noInvitationAccountText)
            val outgoing = if (notifyOrganizer) {
                // The reply is prepared before the store is updated, so a failure here stops the
                // save before any participation changes.
                messageSender.prepareCalendarReply(account, original, answer, comment)
            } else null
            val updated = eventStore.updateLocalParticipation(original, account.emailAddress, answer)
            eventDraft.value = draft.copy(original = updated)
            // Bumping the counter lets anything keyed on it see that the calendar data changed.
            calendarMutationRequest.value += 1
            scheduleCalendarEventReminders()
            eventSaveError.value = null
            // Mail goes out only after the local update has succeeded; the subject is added to the
            // notices only after respondToEventMail returns inside the wrapper.
            outgoing?.let { reply ->
                sendCalendarMailAfterSave(calendarMailError, localCalendarMailFailureText) {
                    respondToEventMail(reply, account, messageSender, calendarMailNotices)
                    calendarMailNotices.value = calendarMailNotices.value + reply.subject
                }
            }
            // Returning here skips the server path; the finally block still resets savingEvent.
            return
        }

        // The account is chosen by a case-insensitive match of its key against the calendar
        // option's account email; if none matches, the save fails with noInvitationAccountText.
        val account = accounts.firstOrNull { it.accountKey().equals(option.accountEmail, ignoreCase = true) }
            ?: error(noInvitationAccountText)
        val participantEmail = account.calendarParticipantAddress()
        if (participantEmail.isBlank()) error(noInvitationAccountText)
        // A notifying reply also needs a mail account resolved from the list; without one, the
        // save fails before anything is queued.
        if (notifyOrganizer && account.invitationReplyMailAccount(accounts) == null) {
            error(noInvitationAccountText)
        }

        if (replyOption == CalendarSeriesReplyOption.FOLLOWING) {
            // The isNotEmpty check is needed because all() returns true for an empty list. For
            // example, if one occurrence has another organizer or leaves out participantEmail, the
            // whole batch is refused.
            val trustedThisAndFuture = occurrences.isNotEmpty() && occurrences.all {
                it.organizer.equals(original.organizer, ignoreCase = true) &&
                    it.attendees.any { attendee -> attendee.equals(participantEmail, ignoreCase = true) }
            }
            if (!trustedThisAndFuture) {
                error(calendarI18n.text("calendar.series_reply_changed"))
            }
            mutationQueue.enqueueSeriesResponses(
                account.accountKey(), option.calendar, option.id, occurrences, answer, comment, notifyOrganizer
            )
            // Clearing the draft closes the editor, since a batch has no single edited instance.
            eventDraft.value = null
            calendarMutationRequest.value += 1
            scheduleCalendarMutationSync()
            showSeriesReplies.value = true
            return
        }

        // FOLLOWING has already returned above, so every option except SERIES maps to INSTANCE
        // here.
        val scope = when (replyOption) {
            CalendarSeriesReplyOption.SERIES -> CalendarRecurrenceScope.SERIES
            else -> CalendarRecurrenceScope.INSTANCE
        }
        mutationQueue.enqueueResponse(
            account.accountKey(), option.calendar, option.id, original, answer, comment, notifyOrganizer, scope
        )
        // Adding the pair replaces any existing entry whose key equals participantEmail exactly;
        // keys that differ only in case stay in the map.
        val responseOccurrence = original.copy(
            participationStatus = answer,
            attendeeStatuses = original.attendeeStatuses + (participantEmail to answer)
        )
        // For SERIES, every loaded event that sameCalendarSeries matches gets the answer; with
        // three loaded occurrences, three projections are written.
        val displayed = if (scope == CalendarRecurrenceScope.SERIES) {
            events
                .filter { it.sameCalendarSeries(original) }
                .map { occurrence ->
                    occurrence.copy(
                        participationStatus = answer,
                        attendeeStatuses = occurrence.attendeeStatuses + (participantEmail to answer)
                    )
                }
        } else {
            listOf(responseOccurrence)
        }
        for (occurrence in displayed) {
            // cloudEligible = false writes only a local projection; the server copy is left for
            // the queued response to update.
            eventStore.upsert(option.id, option.calendar.displayName, occurrence, cloudEligible = false, replaceAttachments = false)
        }
        // If the edited instance is not among the displayed events, the draft falls back to the
        // single patched copy of original.
        val editedInstance = displayed.firstOrNull {
            calendarEventEditorKey(it) == calendarEventEditorKey(original)
        } ?: responseOccurrence
        eventDraft.value = draft.copy(original = editedInstance)
        scheduleCalendarMutationSync()
        scheduleCalendarEventReminders()
        eventSaveError.value = null
    } catch (error: Throwable) {
        // Any failure along either path ends up here as translated text.
        eventSaveError.value = calendarI18n.text(safeUiError(error))
    } finally {
        // The flag is reset even after an early return or an error.
        savingEvent.value = false
    }
}

/** Whether both are occurrences (or the master) of one series in one calendar. */
internal fun CalendarEvent.sameCalendarSeries(other: CalendarEvent): Boolean =
    calendarId == other.calendarId && calendarBaseUid(this) == calendarBaseUid(other)
