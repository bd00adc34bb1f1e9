package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.deleteOccurrence
import de.teltedex.caldavmail.domain.sameStoredOccurrence

/**
 * Deletes the selected grid event, or only one occurrence of it when occurrence is true, then
 * clears the selection and its undo history. It suspends until removeGridEvent finishes.
 */
internal suspend fun deleteGridEvent(
    selected: CalendarEvent,
    occurrence: Boolean,
    gridEditing: CalendarGridEditing,
    calendars: List<Pair<AccountDraft, CalendarCollection>>,
    eventStore: CalendarEventStore,
    calendarEventReader: AccountCalendarEventReader,
    teamCommit: TeamGridCommit? = null,
) {
    if (teamCommit != null && selected.calendarId.startsWith("team-calendar:")) teamCommit(selected, null, false)
    else removeGridEvent(calendars, eventStore, calendarEventReader, selected, occurrence)
    // Selection is cleared only after removeGridEvent returns, so the grid never keeps a selection
    // that points at the event being removed.
    gridEditing.select(null)
    // Drops every undo history entry whose original is the same stored occurrence as the deleted
    // event, so an undo can no longer bring back a deleted item. The comparison covers only the
    // history entry's original, not its edited form.
    gridEditing.history = gridEditing.history.filterNot { it.original.sameStoredOccurrence(selected) }
}

/**
 * Deletes the event on the server (one occurrence of a series as an exclusion of that occurrence)
 * and then from the store; the editor's delete and the grid's Delete key both come here.
 */
internal suspend fun removeGridEvent(
    calendars: List<Pair<AccountDraft, CalendarCollection>>,
    eventStore: CalendarEventStore,
    calendarEventReader: AccountCalendarEventReader,
    event: CalendarEvent,
    occurrence: Boolean,
) {
    val (account, calendar) = calendars.first { AccountCalendarOption(it.first.accountKey(), it.second).id == event.calendarId }
    if (occurrence) {
        calendarEventReader.deleteOccurrence(account, calendar, event)
    } else {
        calendarEventReader.delete(account, calendar, event)
    }
    eventStore.delete(event.calendarId, event, false)
}

/**
 * The cancellation mail that deleting [selected] from the grid needs: only for an event the user
 * organizes with invited attendees, else null. The draft is linked to the stored event, so sending
 * it from the compose window deletes the event first (MailOutbox.enqueueCalendarCancellation).
 */
internal suspend fun gridCancellationDraft(
    selected: CalendarEvent,
    accounts: List<AccountDraft>,
    messageSender: AccountMessageSender,
): Pair<AccountDraft, MailDraft>? {
    val (account, recipients) = selected.gridUpdateRecipients(accounts) ?: return null
    val draft = MailDraft(accountKey = account.accountKey(), to = recipients.joinToString(", "), subject = "Absage: ${selected.title}")
    // The cancellation raises the sequence so attendees take it as newer than their invitation; the
    // reminder is a local alarm and stays out of the mail.
    val cancellation = selected.copy(sequence = selected.sequence + 1, reminderMinutes = null)
    return account to messageSender.prepareCalendarCancellationDraft(account, selected, cancellation, recipients, draft)
}
