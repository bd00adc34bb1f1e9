package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarMailDelivery
import kotlinx.coroutines.CancellationException

/**
 * Mails the saved event to its attendees as the edit asks: an invitation (REQUEST to every
 * attendee) or an update, to every attendee (ALL) or only when the date, time or place changed
 * (CHANGED). The sender never mails itself. Nothing is sent when the edit asks for no mail or the
 * event has no other attendees; without a sender account the save fails with
 * [noInvitationAccountText].
 */
internal suspend fun sendEventMail(
    noInvitationAccountText: String,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>,
    edit: CalendarEventEdit,
    previous: CalendarEvent?,
    event: CalendarEvent,
    sender: AccountDraft?,
) {
    val changed = previous == null ||
        previous.startEpochMillis != event.startEpochMillis ||
        previous.endEpochMillis != event.endEpochMillis ||
        previous.allDay != event.allDay ||
        previous.location != event.location ||
        previous.recurrenceRule != event.recurrenceRule
    val update = when (edit.updateNotification) {
        CalendarUpdateNotification.NONE -> false
        CalendarUpdateNotification.ALL -> true
        CalendarUpdateNotification.CHANGED -> changed
    }
    if (!edit.sendInvitation && !update) return
    val account = sender ?: error(noInvitationAccountText)
    val recipients = event.attendees.filterNot { it.equals(account.emailAddress, ignoreCase = true) }
    if (recipients.isEmpty()) return
    val delivery = if (edit.sendInvitation) {
        messageSender.sendCalendarInvitation(account, event.copy(attendees = recipients))
    } else {
        messageSender.sendCalendarUpdate(account, event, recipients)
    }
    showCalendarMailDelivery(calendarMailNotices, delivery)
}

/** Shows what became of the calendar mail (queued, sent copy pending, review, invalid). */
internal fun showCalendarMailDelivery(
    calendarMailNotices: MutableState<Set<String>>,
    delivery: CalendarMailDelivery,
) {
    calendarMailNotices.value = delivery.noticeKeys().toSet()
}

/**
 * Runs the mail step after a save that has already succeeded: a failure is reported on its own
 * as [failureText] and does not undo the save.
 */
internal suspend fun sendCalendarMailAfterSave(
    calendarMailError: MutableState<String?>,
    failureText: String,
    send: suspend () -> Unit,
) {
    calendarMailError.value = null
    try {
        send()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        calendarMailError.value = failureText + " " + safeUiError(failure)
    }
}
