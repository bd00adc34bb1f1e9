package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.defaultMessageSender
import de.teltedex.caldavmail.domain.supportsMail
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.deleteOccurrence
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** The event the editor works on: a stored event, or null for a new one starting at [start]. */
internal data class CalendarEditorTarget(val event: CalendarEvent?, val start: Long)

/**
 * Creates, edits (a new date or time moves the event) and deletes one event of a CalDAV calendar.
 * The write goes to the server through the reader; the store then takes the server's copy, so the
 * grid shows what the server holds.
 */
@Composable
internal fun CalendarEventEditorDialog(
    target: CalendarEditorTarget,
    calendars: List<Pair<AccountDraft, CalendarCollection>>,
    store: CalendarEventStore,
    reader: AccountCalendarEventReader,
    accounts: List<AccountDraft> = calendars.map { it.first },
    calendarMailNotices: MutableState<Set<String>> = mutableStateOf(emptySet()),
    calendarMailError: MutableState<String?> = mutableStateOf(null),
    messageSender: AccountMessageSender = remember { defaultMessageSender() },
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val event = target.event
    val writable = calendars.filter { it.second.isWritable }
    var calendarUrl by remember {
        mutableStateOf(event?.calendarId ?: writable.firstOrNull()?.second?.url.orEmpty())
    }
    val start = event?.startEpochMillis ?: target.start
    val end = event?.endEpochMillis ?: (target.start + 3_600_000L)
    var title by remember { mutableStateOf(event?.title.orEmpty()) }
    var location by remember { mutableStateOf(event?.location.orEmpty()) }
    var description by remember { mutableStateOf(event?.description.orEmpty()) }
    var attendees by remember { mutableStateOf(event?.attendees.orEmpty().joinToString(", ")) }
    var sendMail by remember { mutableStateOf(false) }
    var startDate by remember { mutableStateOf(calendarInputDate(start)) }
    var startTime by remember { mutableStateOf(calendarInputTime(start)) }
    var endDate by remember { mutableStateOf(calendarInputDate(end)) }
    var endTime by remember { mutableStateOf(calendarInputTime(end)) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var choosing by remember { mutableStateOf(false) }
    val selected = calendars.firstOrNull { it.second.url == calendarUrl }
    val invalidDateTime = tr("calendar.invalid_date_time")
    val endBeforeStart = tr("calendar.end_after_start")
    val noInvitationAccountText = tr("calendar.no_invitation_account")
    val calendarMailFailureText = tr("calendar.mail_failed")

    fun run(action: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            try {
                action()
                onClose()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error = safeUiError(failure)
            } finally {
                busy = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text(if (event == null) tr("calendar.new_event") else event.title.ifBlank { tr("calendar.version_untitled") }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (event == null) {
                    TextButton(enabled = !busy && writable.size > 1, onClick = { choosing = true }) {
                        Text(selected?.second?.displayName ?: tr("calendar.calendar_read_only"))
                    }
                    androidx.compose.material3.DropdownMenu(expanded = choosing, onDismissRequest = { choosing = false }) {
                        writable.forEach { (_, calendar) ->
                            DropdownMenuItem(
                                text = { Text(calendar.displayName) },
                                onClick = { calendarUrl = calendar.url; choosing = false },
                            )
                        }
                    }
                } else {
                    Text(selected?.second?.displayName.orEmpty(), style = MaterialTheme.typography.labelMedium)
                }
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true,
                    label = { Text(tr("calendar.event_title")) })
                OutlinedTextField(location, { location = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true,
                    label = { Text(tr("calendar.event_location")) })
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(startDate, { startDate = it }, Modifier.width(150.dp), enabled = !busy, singleLine = true,
                        label = { Text(tr("calendar.start_date")) })
                    OutlinedTextField(startTime, { startTime = it }, Modifier.width(100.dp), enabled = !busy, singleLine = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(endDate, { endDate = it }, Modifier.width(150.dp), enabled = !busy, singleLine = true,
                        label = { Text(tr("calendar.end_date")) })
                    OutlinedTextField(endTime, { endTime = it }, Modifier.width(100.dp), enabled = !busy, singleLine = true)
                }
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), enabled = !busy, minLines = 2,
                    label = { Text(tr("calendar.event_description")) })
                OutlinedTextField(attendees, { attendees = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true,
                    label = { Text(tr("calendar.participants")) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(sendMail, { sendMail = it }, enabled = !busy && attendees.isNotBlank())
                    Text(tr(if (event == null) "calendar.send_invitation" else "calendar.send_update"))
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy && selected != null && title.isNotBlank(), onClick = {
                val newStart = calendarInputEpochMillis(startDate.trim(), startTime.trim())
                val newEnd = calendarInputEpochMillis(endDate.trim(), endTime.trim())
                when {
                    newStart == null || newEnd == null -> error = invalidDateTime
                    newEnd <= newStart -> error = endBeforeStart
                    else -> {
                        val (account, calendar) = selected!!
                        // Mail goes out from the calendar's own account when it is a mail account,
                        // else from the first mail account.
                        val invitationAccount = account.takeIf { it.supportsMail() } ?: accounts.firstOrNull { it.supportsMail() }
                        val invited = attendees.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }
                        run {
                            val saved = if (event == null) {
                                val created = reader.create(account, calendar, title.trim(), location.trim(), newStart, newEnd)
                                if (description.isBlank() && invited.isEmpty()) created
                                else reader.save(
                                    account,
                                    calendar,
                                    created.copy(
                                        description = description.trim(),
                                        attendees = invited,
                                        organizer = invitationAccount?.emailAddress.orEmpty().takeIf { invited.isNotEmpty() }.orEmpty(),
                                    ),
                                )
                            } else {
                                reader.save(
                                    account,
                                    calendar,
                                    event.copy(
                                        title = title.trim(),
                                        location = location.trim(),
                                        description = description.trim(),
                                        startEpochMillis = newStart,
                                        endEpochMillis = newEnd,
                                        attendees = invited,
                                        organizer = event.organizer.ifBlank {
                                            invitationAccount?.emailAddress.orEmpty().takeIf { invited.isNotEmpty() }.orEmpty()
                                        },
                                    ),
                                )
                            }
                            store.upsert(calendar.url, calendar.displayName, saved, false, false)
                            if (sendMail) {
                                val edit = CalendarEventEdit(
                                    saved.title, saved.description, saved.location, saved.startEpochMillis, saved.endEpochMillis,
                                    calendar.url, saved.reminderMinutes, saved.showAs, saved.teamTimeBuffers, saved.recurrenceRule,
                                    saved.attendees, saved.optionalAttendees, saved.attachments, saved.allDay, null, saved.timeZoneId,
                                    invitationAccount?.emailAddress.orEmpty(),
                                    sendInvitation = event == null,
                                    updateNotification = if (event == null) CalendarUpdateNotification.NONE else CalendarUpdateNotification.ALL,
                                    notificationComment = "",
                                )
                                val draft = CalendarEventDraft(start, end, calendar.url, original = event)
                                sendCalendarMailAfterSave(calendarMailError, calendarMailFailureText) {
                                    sendSavedEventMail(edit, draft, saved, invitationAccount, noInvitationAccountText, messageSender, calendarMailNotices)
                                }
                            }
                        }
                    }
                }
            }) { Text(tr("calendar.save")) }
        },
        dismissButton = {
            Row {
                if (event != null && selected != null) {
                    TextButton(enabled = !busy && selected.second.isWritable, onClick = {
                        val (account, calendar) = selected
                        run {
                            if (event.recurrenceId.isNullOrBlank()) {
                                reader.delete(account, calendar, event)
                            } else {
                                reader.deleteOccurrence(account, calendar, event)
                            }
                            store.delete(calendar.url, event, false)
                        }
                    }) { Text(tr("action.delete")) }
                }
                TextButton(enabled = !busy, onClick = onClose) { Text(tr("action.cancel")) }
            }
        },
    )
}
