/*
 * Deletes a calendar event and, when other attendees were invited, mails them a cancellation from
 * the organizer's own account. Team calendar events are deleted through the cloud controller after
 * write-access checks. Other events go through removeCalendarEvent and then a cancellation action
 * applied to the chosen option. In both paths the removed callback runs right after deletion, and
 * reminders are rescheduled before any mail is sent.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMailDelivery
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.canWriteTeamEvent
import de.teltedex.caldavmail.domain.forTeamInvitation
import de.teltedex.caldavmail.domain.gridInvitationRecipients
import de.teltedex.caldavmail.domain.nextTeamSeriesSequence
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.supportsMail

import kotlinx.coroutines.CoroutineScope

internal suspend fun runDeleteEvent(
    removed: () -> Unit,
    accounts: List<AccountDraft>,
    invitationMessage: String,
    event: CalendarEvent,
    teamCalendar: Boolean,
    teamCloudController: MorgaCloudController,
    teamWorkspace: TeamCalendarWorkspace,
    option: AccountCalendarOption,
    scope: CoroutineScope,
    messageSender: AccountMessageSender,
    comment: String,
    writableTeamCalendarIds: Set<String>,
    teamReadState: TeamCalendarReadState,
    deviceCalendarGateway: DeviceCalendarGateway,
    calendarMutationQueue: CalendarMutationQueue,
    calendarEventStore: CalendarEventStore,
    preferences: MailPreferences,
    accountCalendarEventReader: AccountCalendarEventReader,
    cancellations: CalendarCancellationState,
    calendarI18n: MorgaI18n,
): CalendarMailDelivery? {
    // The organizer must be a mail-capable account whose address matches event.organizer, ignoring
    // case; otherwise nothing is deleted and invitationMessage becomes the exception message.
    val organizerAccount = accounts
        .firstOrNull { account ->
            account.supportsMail() && account.emailAddress.equals(event.organizer, ignoreCase = true)
        } ?: throw IllegalStateException(invitationMessage)
    // The organizer is dropped from the recipients, so an event whose only invitee is the
    // organizer yields an empty list and no mail.
    val invitationRecipients = event.gridInvitationRecipients()
        .filterNot { recipient -> recipient.equals(organizerAccount.emailAddress, ignoreCase = true) }
    val notificationEvent = if (teamCalendar) {
        // Team deletion needs a whole-series event (blank recurrenceId) in a writable calendar
        // whose write access is not lost; check throws otherwise.
        check(
            event.recurrenceId.isNullOrBlank() && event.calendarId in writableTeamCalendarIds &&
                !teamReadState.lostWriteAccess(event.calendarId) && event.canWriteTeamEvent(),
        )
        // The etag must parse as a Long above zero: "7" gives revision 7, while "abc" or "0"
        // throws before any write.
        val revision = requireNotNull(event.etag.toLongOrNull()).also { check(it > 0L) }
        // A null event is written for the record at that revision, and the calendar id is sent
        // without its "team-calendar:" prefix.
        teamCloudController.writeTeamCalendarEvent(
            calendarId = event.calendarId.removePrefix("team-calendar:"),
            recordId = event.resourceId,
            revision = revision,
            event = null,
        )
        // The callback runs only after the remote write returned, before the workspace refresh.
        removed()
        teamWorkspace.refresh()
        // The cancellation copy takes the next series sequence and drops reminders and
        // attachments.
        event.forTeamInvitation().copy(
            sequence = event.nextTeamSeriesSequence(),
            reminderMinutes = null,
            attachments = emptyList(),
        )
    } else {
        removeCalendarEvent(
            deviceCalendarGateway,
            accounts,
            calendarMutationQueue,
            calendarEventStore,
            preferences,
            option,
            event,
        )
        removed()
        // The local cancellation raises the sequence by one, so 3 becomes 4.
        event.copy(sequence = event.sequence + 1)
    }
    scheduleCalendarEventReminders()
    // The cancellation action is applied to the selected option only for non-team events.
    if (!teamCalendar) {
        deletedCancellationAction(
            scope,
            event,
            teamCloudController,
            calendarEventStore,
            accounts,
            accountCalendarEventReader,
            calendarMutationQueue,
            cancellations,
            calendarI18n,
            preferences,
        )(option)
    }
    // A null result means no cancellation mail was sent.
    if (invitationRecipients.isEmpty()) {
        return null
    }
    // Sending comes last, so a failed send leaves the event already deleted.
    return messageSender.sendCalendarCancellation(
        account = organizerAccount,
        event = notificationEvent,
        recipients = invitationRecipients,
        optionalComment = comment,
    )
}
