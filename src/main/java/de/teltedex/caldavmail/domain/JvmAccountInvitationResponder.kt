/*
 * Connects the domain's invitation replies and cancellation filing to the protocol-layer
 * InvitationResponseService, running each call on the IO dispatcher. respond may build a
 * local-calendar writer, runs the service inside a diagnostic operation and turns the protocol's
 * occurrence-assignment and organizer-conflict exceptions into domain exceptions. Domain and
 * protocol enums are converted in both directions only by constant name, so a name missing on the
 * other side makes valueOf throw IllegalArgumentException.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarOccurrenceAssignment
import de.teltedex.caldavmail.protocol.CalendarOccurrenceAssignmentRequired
import de.teltedex.caldavmail.protocol.CalendarOrganizerConflict
import de.teltedex.caldavmail.protocol.InvitationPostProcess
import de.teltedex.caldavmail.protocol.InvitationResponseResult
import de.teltedex.caldavmail.protocol.InvitationResponseService
import de.teltedex.caldavmail.protocol.InvitationResponseStatus

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class JvmAccountInvitationResponder : AccountInvitationResponder {
    override suspend fun respond(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
        answer: InvitationAnswer,
        optionalComment: String,
        preferences: MailPreferences,
        confirmedOrganizerChange: String?,
        confirmedOccurrence: InvitationOccurrenceAssignment?,
        onReplySent: () -> Unit,
    ): InvitationAnswerResult = withContext(Dispatchers.IO) {
        // Accounts backed by the local calendar store the response directly instead of on a server.
        val localSave = if (account.defaultNewEventCalendarAccountEmail == "@morga.local") {
            val invitationAccount = account
            // The writer callback runs synchronously, so it bridges back into suspend code with
            // runBlocking; passing the caller's Job makes that blocking coroutine its child, so
            // cancelling respond also cancels the local save. Without a Job it runs with an empty
            // context.
            val currentJob = currentCoroutineContext()[Job]
            InvitationResponseService.LocalCalendarWriter { calendar, status ->
                runBlocking(currentJob ?: EmptyCoroutineContext) {
                    // The protocol status is mapped back to InvitationAnswer by name, and the
                    // account's email and default event calendar URL are captured before the
                    // callback runs.
                    saveLocalInvitationResponse(
                        calendar!!,
                        invitationAccount.emailAddress,
                        InvitationAnswer.valueOf(status.name),
                        invitationAccount.defaultNewEventCalendarUrl,
                    )
                    // Reminders are rescheduled only after the save finishes, so they can pick up
                    // the stored response.
                    scheduleCalendarEventReminders()
                }
            }
        } else {
            null
        }
        val result: InvitationResponseResult =
            defaultDiagnosticService().operation("invitation.respond", "answer=${answer.name}") {
                try {
                    // This call blocks, which is why the whole method runs on Dispatchers.IO; the
                    // trailing lambda forwards the service's reply-sent notification to
                    // onReplySent.
                    InvitationResponseService().respond(
                        account.toProtocolSettings(),
                        mailboxId,
                        messageUid,
                        uidValidity,
                        InvitationResponseStatus.valueOf(answer.name),
                        optionalComment,
                        InvitationPostProcess.valueOf(preferences.processedInvitationDestination.name),
                        preferences.processedInvitationFolder,
                        localSave,
                        confirmedOrganizerChange,
                        confirmedOccurrence?.toProtocolOccurrenceAssignment(account),
                    ) { onReplySent() }
                } catch (required: CalendarOccurrenceAssignmentRequired) {
                    // Each protocol candidate becomes an InvitationOccurrenceAssignment, the same
                    // type respond accepts as confirmedOccurrence, so a caller can pick one and
                    // call again.
                    throw InvitationOccurrenceAssignmentRequired(
                        required.candidates().map { candidate: CalendarOccurrenceAssignment ->
                            InvitationOccurrenceAssignment(
                                candidate.resourceUrl(),
                                candidate.targetUid(),
                                candidate.title(),
                                candidate.startEpochMillis(),
                                candidate.endEpochMillis(),
                                candidate.confirmation(),
                                candidate.targetOrganizer(),
                                candidate.targetSequence(),
                            )
                        },
                    )
                } catch (conflict: CalendarOrganizerConflict) {
                    // The confirmation string goes to the caller, which can pass it back as
                    // confirmedOrganizerChange on a later call.
                    throw InvitationOrganizerConflict(
                        storedOrganizer = conflict.storedOrganizer(),
                        invitationOrganizer = conflict.invitationOrganizer(),
                        confirmation = conflict.confirmation(),
                    )
                }
            }
        // The result's status, detail text and whether the message was moved are copied into the
        // domain result.
        InvitationAnswerResult(InvitationAnswer.valueOf(result.status.name), result.detail, result.wasMoved())
    }

    override suspend fun fileCancellation(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
        invitation: CalendarInvitationDetails,
        preferences: MailPreferences,
    ): Boolean = withContext(Dispatchers.IO) {
        // The cancelled event is identified by uid, sequence, recurrence id and organizer; the
        // service's Boolean is returned unchanged.
        InvitationResponseService().fileCancellation(
            account.toProtocolSettings(),
            mailboxId,
            messageUid,
            uidValidity,
            InvitationResponseService.CancellationIdentity(
                invitation.uid,
                invitation.sequence,
                invitation.recurrenceId,
                invitation.organizer,
            ),
            InvitationPostProcess.valueOf(preferences.processedInvitationDestination.name),
            preferences.processedInvitationFolder,
        )
    }

}
