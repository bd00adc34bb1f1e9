/*
 * Edits a single calendar event in a dialog: it creates, changes or deletes the event, answers an
 * invitation, proposes a new time, copies the event and shares it. The dialog keeps every input
 * field in remembered state and parses the typed dates on each composition. The save, delete,
 * answer and proposal actions all run in coroutines and work on one shared draft, eventDraft, and
 * they use busy to lock the inputs while they run. A LaunchedEffect watches the draft and busy.
 * When the draft is cleared it closes the dialog, and when the draft holds a newer event it
 * reopens the editor on that event. Smaller composables supply the calendar dropdown, the
 * participant fields with contact suggestions, the recurrence controls and the copy panel.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventAttachment
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultCalendarAttachmentPicker
import de.teltedex.caldavmail.domain.defaultCalendarMutationQueue
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultMessageSender
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.supportsMail
import kotlinx.coroutines.launch
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.LaunchedEffect
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.ContactPlanningTimeZone
import de.teltedex.caldavmail.domain.ContactSuggestion
import de.teltedex.caldavmail.domain.ContactSuggestionGateway
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import de.teltedex.caldavmail.domain.calendarParticipantAddress
import de.teltedex.caldavmail.domain.defaultContactSuggestionGateway
import de.teltedex.caldavmail.domain.localInvitationAccount
import de.teltedex.caldavmail.domain.newCalendarRecordId
import androidx.compose.foundation.layout.padding
import kotlinx.coroutines.delay
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * The event the editor works on: a stored event, or null for a new one starting at [start]; a
 * series master is opened with the SERIES scope.
 */
internal data class CalendarEditorTarget(
    val event: CalendarEvent?,
    val start: Long,
    val scope: CalendarRecurrenceScope = CalendarRecurrenceScope.INSTANCE,
)

/**
 * Reminder offsets in minutes offered by the reminder dropdown, in the order shown. 1,440 is one
 * day and 2,880 is two days. The null entry is a choice of its own and is stored in
 * reminderMinutes unchanged.
 */
private val calendarEditorReminderChoices = listOf(null, 0, 5, 15, 30, 60, 120, 1_440, 2_880)

/**
 * Creates, edits and deletes an event of an account calendar (all day, reminder, show-as,
 * recurrence, optional participants, attachments and time buffers), opens the whole series of an
 * occurrence, moves a series to another calendar, copies the event to other dates and shares it.
 * Writes go through the calendar mutation queue, so a change made while the server is unreachable
 * waits in the queue and is sent later.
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
    calendarMailAccess: Boolean = LocalCalendarMailAccess.current,
    mutationQueue: CalendarMutationQueue = remember { defaultCalendarMutationQueue() },
    calendarMutationRequest: MutableIntState = remember { mutableIntStateOf(0) },
    listOptions: List<AccountCalendarOption> = emptyList(),
    shownEvents: List<CalendarEvent> = emptyList(),
    preferences: MailPreferences = MailPreferences(),
    onPreferencesUpdate: ((MailPreferences) -> MailPreferences) -> Unit = {},
    onOpen: (CalendarEditorTarget) -> Unit = {},
    onClose: () -> Unit,
) {
    // key(target) throws away everything the content remembered whenever the target changes, so
    // every remember { } below starts again from the new event. Without it, onOpen on another
    // event (a day circle, the series, a refreshed version) would keep the old field values,
    // because none of those remember calls has keys.
    key(target) {
        CalendarEventEditorContent(
            target, calendars, store, reader, accounts, calendarMailNotices, calendarMailError, messageSender,
            calendarMailAccess, mutationQueue, calendarMutationRequest, listOptions, shownEvents, preferences, onPreferencesUpdate,
            onOpen, onClose,
        )
    }
}

/**
 * Holds the editor's field states, checks the typed times on every composition and passes save,
 * delete, answer and proposal to the handlers. Those handlers clear or replace eventDraft, and the
 * effect below reacts to that.
 */
@Composable
private fun CalendarEventEditorContent(
    target: CalendarEditorTarget,
    calendars: List<Pair<AccountDraft, CalendarCollection>>,
    store: CalendarEventStore,
    reader: AccountCalendarEventReader,
    accounts: List<AccountDraft>,
    calendarMailNotices: MutableState<Set<String>>,
    calendarMailError: MutableState<String?>,
    messageSender: AccountMessageSender,
    calendarMailAccess: Boolean,
    mutationQueue: CalendarMutationQueue,
    calendarMutationRequest: MutableIntState,
    listOptions: List<AccountCalendarOption>,
    shownEvents: List<CalendarEvent>,
    preferences: MailPreferences,
    onPreferencesUpdate: ((MailPreferences) -> MailPreferences) -> Unit,
    onOpen: (CalendarEditorTarget) -> Unit,
    onClose: () -> Unit,
) {
    // Jobs started in this scope are cancelled when the dialog leaves composition. That is why the
    // delete that mails cancellations hands its sync to cancellationScope rather than to this
    // scope.
    val scope = rememberCoroutineScope()
    val event = target.event
    val i18n = LocalMorgaI18n.current
    // What the editor writes to: the account calendars, the list's local MOrga and device calendars
    // and the writable team calendars.
    val teamWorkspace = LocalTeamCalendarWorkspace.current
    val teamRead = teamWorkspace.read
    // The ids of the team calendars the user may write to. The save and delete handlers receive
    // them to tell a team calendar write apart from the other targets.
    val writableTeamIds = teamRead.calendars.filter { it.canWrite }.map { it.sourceId }.toSet()
    // The writable device calendars that no account offers already.
    val deviceGateway = remember { defaultDeviceCalendarGateway() }
    // Starts as an empty list and fills in once loadAccountDeviceCalendars returns, so device
    // calendars join options on a later composition. The load runs again whenever accounts
    // changes.
    val deviceOptions by produceState(emptyList<AccountCalendarOption>(), accounts) { loadAccountDeviceCalendars(deviceGateway, accounts) }
    // The options are built in this order: account calendars, local MOrga calendars (accountEmail
    // "@morga.local") from the list, device calendars, then writable team calendars. A team option
    // carries an empty accountEmail and uses its sourceId as both the collection id and the option
    // id.
    val options = remember(calendars, listOptions, deviceOptions, teamRead, i18n) {
        calendars.accountCalendarOptions() +
            listOptions.filter { it.accountEmail == "@morga.local" } + deviceOptions +
            teamRead.calendars.filter { it.canWrite }.map {
                AccountCalendarOption("", CalendarCollection(it.sourceId, teamCalendarName(it, i18n)), it.sourceId)
            }
    }
    // Only writable options are offered in the calendar dropdown, seed the default calendar and
    // serve as copy targets.
    val writable = options.filter { it.calendar.isWritable }
    // A new event starts in the calendar the last new event of the mail account went to.
    val activeMailAccountKey = accounts.firstOrNull { it.supportsMail() }?.accountKey().orEmpty()
    // Null for a new event, and also for a stored event whose calendar is not among options. In
    // that case the answer, delete and refresh paths below are all skipped.
    val originalOption = event?.let { stored -> options.firstOrNull { it.id == stored.calendarId } }
    val start = event?.startEpochMillis ?: target.start
    // A new event lasts one hour by default: 3,600,000 ms is 60 minutes, so a target start of
    // 09:00 gives an end of 10:00.
    val end = event?.endEpochMillis ?: (target.start + 3_600_000L)
    // The states the day's event list compares with the opened values before it leaves the editor.
    val title = remember { mutableStateOf(event?.title.orEmpty()) }
    val location = remember { mutableStateOf(event?.location.orEmpty()) }
    val description = remember { mutableStateOf(event?.description.orEmpty()) }
    // The calendar is chosen in this order: the stored event's own calendar; else the calendar
    // remembered for the active mail account, if it is still writable; else the first writable
    // calendar; else an empty string. An empty id matches no option, so selected stays null and
    // Save remains disabled.
    val calendarId = remember {
        mutableStateOf(
            event?.calendarId ?: preferences.lastEventCalendarIdsByMailAccount[activeMailAccountKey]?.takeIf { id -> writable.any { it.id == id } }
                ?: writable.firstOrNull()?.id.orEmpty(),
        )
    }
    val allDay = remember { mutableStateOf(event?.allDay == true) }
    // An all-day event shows its dates in its own zone, as the grid places it.
    val startDate = remember { mutableStateOf(event?.takeIf { it.allDay }?.displayStartDate() ?: calendarInputDate(start)) }
    val startTime = remember { mutableStateOf(calendarInputTime(start)) }
    // An all-day event ends at the start of the day after its last day; the editor shows the last day.
    val endDate = remember { mutableStateOf(event?.takeIf { it.allDay }?.displayEndDate() ?: calendarInputDate(end)) }
    val endTime = remember { mutableStateOf(calendarInputTime(end)) }
    val reminderMinutes = remember { mutableStateOf(event?.reminderMinutes) }
    val showAs = remember { mutableStateOf((event?.showAs ?: CalendarShowAs.BUSY).name) }
    // A series counts as recurring only when its rule is not blank; an empty or whitespace-only
    // rule leaves the checkbox off.
    val recurring = remember { mutableStateOf(!event?.recurrenceRule.isNullOrBlank()) }
    val recurrenceRule = remember { mutableStateOf(event?.recurrenceRule.orEmpty()) }
    var recurrence by remember { mutableStateOf(calendarRecurrenceEditorState(event?.recurrenceRule)) }
    val senderAccountEmail = remember { mutableStateOf(event?.organizer.orEmpty()) }
    // Optional attendees are matched by lower-case address against event.attendees, which splits
    // that one list into a required part and an optional part. An optional address that does not
    // also appear in attendees is therefore not shown.
    val optionalSet = event?.optionalAttendees.orEmpty().map { it.lowercase() }.toSet()
    val attendees = remember { mutableStateOf(event?.attendees.orEmpty().filterNot { it.lowercase() in optionalSet }) }
    val optionalAttendees = remember { mutableStateOf(event?.attendees.orEmpty().filter { it.lowercase() in optionalSet }) }
    val attachmentFiles = remember { mutableStateOf(event?.attachments.orEmpty()) }
    // attachments mirrors only the file names. The next line recomputes it on every composition,
    // so adding or deleting a file changes editorFields() and counts as an edit.
    val attachments = remember { mutableStateOf(attachmentFiles.value.map { it.fileName }) }
    attachments.value = attachmentFiles.value.map { it.fileName }
    val participantQuery = remember { mutableStateOf("") }
    var buffers by remember { mutableStateOf(event?.teamTimeBuffers ?: CalendarEventTimeBuffers()) }
    var bufferEdited by remember { mutableStateOf(false) }
    // A snapshot of every tracked field, compared by list equality to detect unsaved edits. Time
    // buffers are not in this list; bufferEdited tracks them separately.
    fun editorFields() = listOf(
        title.value, location.value, description.value, calendarId.value, allDay.value, startDate.value, startTime.value,
        endDate.value, endTime.value, reminderMinutes.value, showAs.value, recurrenceRule.value, recurring.value,
        senderAccountEmail.value, attendees.value, optionalAttendees.value, attachments.value, participantQuery.value,
    )
    // Taken once, at the first composition for this target, which key(target) guarantees. The
    // refresh effect and the day list compare against it to decide whether the user has edited
    // anything.
    val initialEditorFields = remember { editorFields() }
    // Holds the key of a day-list event that the user picked while having unsaved edits. The
    // confirmation row below reads it, and it stays null when nothing is waiting.
    val pendingNavigation = remember { mutableStateOf<String?>(null) }
    var sendMail by remember { mutableStateOf(false) }
    // While true, all inputs and buttons are disabled and dismissing the dialog is ignored. The
    // close/reopen effect also waits until it becomes false again.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // An empty string means no error; the error line below treats a blank value as absent.
    val seriesLoadError = remember { mutableStateOf("") }
    val validationError = remember { mutableStateOf("") }
    val pickingAttachment = remember { mutableStateOf(false) }
    // The copy panel is open while a copy request stands; it goes once nothing can be copied into.
    val copyRequest = remember { mutableStateOf<CalendarCopyRequest?>(null) }
    val canCopy = event != null && writable.isNotEmpty()
    // Clears a pending copy request once copying becomes impossible, for example when the last
    // writable calendar disappears.
    LaunchedEffect(canCopy) { resetCopyRequestUnlessAllowed(canCopy, copyRequest) }
    val selected = options.firstOrNull { it.id == calendarId.value }
    // These texts are resolved here, during composition, because tr is a composable call and the
    // handlers that use them run later in coroutines.
    val invalidDateTime = tr("calendar.invalid_date_time")
    val endBeforeStart = tr("calendar.end_after_start")
    val noInvitationAccountText = tr("calendar.no_invitation_account")
    val calendarMailFailureText = tr("calendar.mail_failed")
    val teamOccurrenceConflict = tr("calendar.version_review_changed")
    val cloudController = remember { defaultMorgaCloudController() }
    val cancellationScope = LocalCalendarCancellationScope.current
    val cancellations = LocalWorkspaceAgenda.current.cancellations
    val shareCalendarFile = rememberCalendarEventShare()
    // occurrence is true only for an event with a recurrence id that was opened in the
    // single-instance scope. A series master opened with SERIES is never an occurrence.
    val isSeries = target.scope == CalendarRecurrenceScope.SERIES
    val occurrence = event != null && !event.recurrenceId.isNullOrBlank() && !isSeries
    // The events of the editor's day, each a circle that opens it (the editor's day list).
    val dayEvents by produceState(emptyList<CalendarEvent>(), start) {
        val dayStart = calendarInputEpochMillis(calendarInputDate(start), "00:00") ?: start
        val dayEnd = shiftCalendarDays(dayStart, 1, currentPlanningTimeZoneId())
        value = runCatching { store.load(options.map { it.id }.toSet(), dayStart, dayEnd, false) }.getOrDefault(emptyList())
    }
    // The handlers work on the editor's draft: a save or delete ends it (null), an
    // answer or a proposal hands on the updated event, which the editor then shows.
    val eventDraft = remember {
        mutableStateOf<CalendarEventDraft?>(
            CalendarEventDraft(start, end, calendarId.value, event, target.scope, newRecordId = newCalendarRecordId().takeIf { event == null }),
        )
    }
    // An answer from this occurrence on lists the queued answers of the series once the editor has closed.
    val showSeriesReplies = remember { mutableStateOf(false) }
    // The queue's change counter. Reading it as state makes seriesReplies below read the queue
    // again after every change.
    val queueRevision by mutationQueue.changes.collectAsState()
    // Reads the queue only while the series reply list is wanted, and keeps just the mutations
    // that belong to a reply batch. A failed read shows an empty list.
    val seriesReplies by produceState(emptyList<PendingCalendarMutation>(), showSeriesReplies.value, queueRevision) {
        value = if (!showSeriesReplies.value) emptyList()
        else runCatching { mutationQueue.pending().filter { it.replyBatchId.isNotBlank() } }.getOrDefault(emptyList())
    }
    // Followed once the handler has finished, so closing or reopening the editor does not cancel its mail.
    LaunchedEffect(eventDraft.value, busy.value) {
        if (busy.value) return@LaunchedEffect
        val draft = eventDraft.value
        val updated = draft?.original
        if (draft == null && !showSeriesReplies.value) onClose()
        else if (updated != null && updated != event) onOpen(CalendarEditorTarget(updated, updated.startEpochMillis, target.scope))
    }
    // An account calendar's event is read again from its server when it opens (not while changes to
    // its calendar wait in the queue); a newer version is shown unless the fields were edited
    // meanwhile, and one the server no longer holds leaves the store.
    LaunchedEffect(event) {
        val option = originalOption ?: return@LaunchedEffect
        val account = accounts.firstOrNull { it.accountKey().equals(option.accountEmail, ignoreCase = true) }
        if (event == null || account == null || event.origin != CalendarEventOrigin.CALDAV || event.uid.isBlank()) return@LaunchedEffect
        val current = try {
            refreshOpenedCalDavEvent(store, mutationQueue, reader, account, option, event)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return@LaunchedEffect
        }
        when {
            current == null -> error.value = i18n.text("calendar.version_current_missing")
            current.etag != event.etag && !bufferEdited && editorFields() == initialEditorFields ->
                onOpen(CalendarEditorTarget(current, current.startEpochMillis, target.scope))
        }
    }
    // Once a handler clears the draft, no field is composed any more. Only the series reply status
    // can remain, and only if an answer asked for it; otherwise the effect above has already
    // closed the dialog.
    if (eventDraft.value == null) {
        if (showSeriesReplies.value) {
            CalendarSeriesReplyStatus(seriesReplies, onClose = onClose, onRetry = { scheduleCalendarMutationSync() }) { id, sent ->
                scope.launch { resolveCalendarReply(mutationQueue, id, sent, calendarMutationRequest, calendarMailError) }
            }
        }
        return
    }
    // The planning zone is read on every composition. It is used both for the all-day end shift
    // and as the zone written with the edit.
    val zone = currentPlanningTimeZoneId()
    // An all-day start is midnight of the start date, and a timed start uses the typed time. A
    // value that cannot be parsed becomes null and shows up as invalidDateTime below.
    val typedStart = calendarInputEpochMillis(startDate.value.trim(), if (allDay.value) "00:00" else startTime.value.trim())
    // An all-day end is midnight of the end date moved one day later. A one-day event with the
    // same start and end date therefore ends at the next midnight and still passes the
    // end-after-start check.
    val typedEnd = if (allDay.value) calendarInputEpochMillis(endDate.value.trim(), "00:00")?.let { shiftCalendarDays(it, 1, zone) }
    else calendarInputEpochMillis(endDate.value.trim(), endTime.value.trim())
    // The checks run in order and the first failure wins: unparsable start or end, then an end not
    // after the start, then an unparsable until date for a recurring series that ends on a date.
    // An occurrence skips the until check because it keeps its series rule. Any problem is shown
    // at once and blocks Save.
    val timeProblem = when {
        typedStart == null || typedEnd == null -> invalidDateTime
        typedEnd <= typedStart -> endBeforeStart
        recurring.value && !occurrence && recurrence.end == CalendarRecurrenceEnd.UNTIL && calendarDatePickerMillis(recurrence.untilDate) == null -> invalidDateTime
        else -> null
    }
    // Invitations and updates go out only for own events (no organizer yet, or one of the accounts).
    val ownEvent = event == null || event.organizer.isBlank() ||
        accounts.any { it.emailAddress.equals(event.organizer, ignoreCase = true) }
    // An invitation the user attends, through a local MOrga calendar or as the calendar account's participant.
    val participantAccount = originalOption?.let { option -> accounts.firstOrNull { it.accountKey().equals(option.accountEmail, ignoreCase = true) } }
    // A local MOrga event is attended when an invitation account is found for it. Any other event
    // is attended when the calendar account's participant address is among the attendees, compared
    // without regard to case. A blank address never matches.
    val attending = event != null && !ownEvent && if (event.origin == CalendarEventOrigin.MORGA_LOCAL) {
        event.localInvitationAccount(accounts) != null
    } else {
        val address = participantAccount?.calendarParticipantAddress().orEmpty()
        address.isNotBlank() && event.attendees.any { it.equals(address, ignoreCase = true) }
    }
    // Replying to an event opened as a series defaults to the whole series. An occurrence defaults
    // to just that instance until the user picks another option.
    var replyOption by remember { mutableStateOf(if (isSeries) CalendarSeriesReplyOption.SERIES else CalendarSeriesReplyOption.INSTANCE) }
    var seriesReplyEnd by remember { mutableStateOf("") }
    var proposal by remember { mutableStateOf<InvitationProposalInput?>(null) }
    val contactGateway = remember { defaultContactSuggestionGateway() }
    val optionalQuery = remember { mutableStateOf("") }
    // Each participant's time zones from the contacts, for the local time of the event there.
    val planningZones by produceState(emptyMap<String, List<ContactPlanningTimeZone>>(), attendees.value, optionalAttendees.value) {
        value = runCatching { contactGateway.planningTimeZones(attendees.value + optionalAttendees.value) }.getOrDefault(emptyMap())
    }

    // Shared wrapper for simple actions. It locks the inputs, clears the error and runs the
    // action, then bumps calendarMutationRequest so that listeners know the calendar changed. A
    // failure is shown through safeUiError. Coroutine cancellation is rethrown, and busy is always
    // reset in finally.
    fun run(action: suspend () -> Unit) {
        busy.value = true
        error.value = null
        scope.launch {
            try {
                action()
                calendarMutationRequest.intValue += 1
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error.value = safeUiError(failure)
            } finally {
                busy.value = false
            }
        }
    }

    // The whole series of an occurrence: the stored master, else the master read from the server
    // (openRecurringSeriesFromOptions; on a failure the occurrence stays open with the error).
    fun openSeries(occurrenceEvent: CalendarEvent) = run {
        // If openRecurringEvent reports the SERIES scope, the series opens directly. Otherwise the
        // master is read from the server in a separate launch, so run's busy flag ends before that
        // read finishes. A failed read lands in seriesLoadError and leaves this occurrence open.
        openRecurringEvent(store, { opened, openedScope ->
            val open = { shown: CalendarEvent, shownScope: CalendarRecurrenceScope -> onOpen(CalendarEditorTarget(shown, shown.startEpochMillis, shownScope)) }
            if (openedScope == CalendarRecurrenceScope.SERIES) open(opened, openedScope)
            else scope.launch { openRecurringSeriesFromOptions(options, accounts, reader, opened, open, mutableStateOf(opened), seriesLoadError) }
        }, occurrenceEvent)
    }

    // The answer goes through the editor's handler; from this occurrence on, the series'
    // occurrences are planned on the server first (up to the date given for an endless series).
    fun answer(answer: InvitationAnswer) {
        // Does nothing without a draft or a known calendar. For FOLLOWING, a missing participant
        // account or a failed plan ends up in error through the catch, because requireNotNull
        // throws an exception that is caught there. A blank or unparsable until date is passed on
        // as null. respondToEventSave is handed busy and the draft and completes the answer
        // itself.
        val draft = eventDraft.value ?: return
        val option = originalOption ?: return
        busy.value = true
        error.value = null
        scope.launch {
            val occurrences = if (replyOption != CalendarSeriesReplyOption.FOLLOWING || event == null) emptyList()
            else try {
                reader.planSeriesReply(requireNotNull(participantAccount), option.calendar, event, calendarDatePickerMillis(seriesReplyEnd.trim())).occurrences
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error.value = safeUiError(failure)
                busy.value = false
                return@launch
            }
            respondToEventSave(
                calendarMailAccess, requireNotNull(event), accounts, noInvitationAccountText, messageSender, answer, "", store, draft,
                calendarMailFailureText, replyOption, occurrences, mutationQueue, option, i18n, cloudController, shownEvents, eventDraft,
                calendarMutationRequest, error, calendarMailNotices, calendarMailError, showSeriesReplies, busy,
            )
        }
    }

    // Tapping outside the dialog or pressing back is ignored while an action runs, so a save in
    // progress cannot be dismissed by accident.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        title = {
            Text(
                (if (event == null) tr("calendar.new_event") else event.title.ifBlank { tr("calendar.version_untitled") }) +
                    if (isSeries) " · " + tr("calendar.recurring_scope_all") else "",
            )
        },
        text = {
            Column {
            // Only the fields scroll, up to 600 dp. The error line after this column stays visible
            // next to the buttons.
            Column(Modifier.heightIn(max = 600.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The day circles appear only for a stored event on a day that holds at least one
                // other event. Navigation with unsaved edits goes through pendingNavigation rather
                // than opening straight away.
                if (event != null && dayEvents.size > 1) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        CalendarEventEditorItem(
                            dayEvents, emptyMap(), calendarEventEditorKey(event), busy.value, bufferEdited, title, location,
                            description, calendarId, allDay, startDate, startTime, endDate, endTime, reminderMinutes, showAs,
                            recurrenceRule, recurring, senderAccountEmail, attendees, optionalAttendees, attachments,
                            participantQuery, initialEditorFields,
                            onNavigate = { key -> dayEvents.firstOrNull { calendarEventEditorKey(it) == key }?.let { onOpen(CalendarEditorTarget(it, it.startEpochMillis)) } },
                            pendingNavigationState = pendingNavigation,
                        )
                    }
                }
                // Confirming drops the unsaved edits and opens the chosen day event, which resets
                // the editor through key(target). Cancelling just dismisses the question.
                pendingNavigation.value?.let { key ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("calendar.unsaved_changes"), Modifier.weight(1f))
                        TextButton(onClick = {
                            pendingNavigation.value = null
                            dayEvents.firstOrNull { calendarEventEditorKey(it) == key }?.let { onOpen(CalendarEditorTarget(it, it.startEpochMillis)) }
                        }) { Text(tr("action.confirm")) }
                        TextButton(onClick = { pendingNavigation.value = null }) { Text(tr("action.cancel")) }
                    }
                }
                // The calendar: every writable calendar with its account; an occurrence stays in its calendar.
                CalendarEditorChoice(
                    selected?.let { calendarOptionLabel(it, accounts) } ?: tr("calendar.calendar_read_only"),
                    writable, { calendarOptionLabel(it, accounts) }, enabled = !busy.value && !occurrence,
                ) { calendarId.value = it.id }
                // The answer to an invitation one attends, and a new time proposed to the organizer.
                if (attending && event != null && originalOption != null) {
                    // The organizer line and the answer controls appear only for an invitation the
                    // user attends whose calendar is known.
                    Text(tr("calendar.organizer", "organizer" to event.organizer), style = MaterialTheme.typography.bodySmall)
                    if (occurrence) CalendarSeriesReplyOptions(replyOption, { replyOption = it }, !busy.value)
                    // The until date of a FOLLOWING reply is kept as text and parsed only when an
                    // answer is sent.
                    if (replyOption == CalendarSeriesReplyOption.FOLLOWING) {
                        OutlinedTextField(seriesReplyEnd, { seriesReplyEnd = it }, Modifier.width(150.dp), enabled = !busy.value, singleLine = true,
                            label = { Text(tr("calendar.recurrence_until")) })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The button for the answer the event already carries is disabled, so the
                        // same status is not sent twice.
                        listOf(
                            InvitationAnswer.ACCEPTED to "calendar.participant_status_accepted",
                            InvitationAnswer.TENTATIVE to "calendar.participant_status_tentative",
                            InvitationAnswer.DECLINED to "calendar.participant_status_declined",
                        ).forEach { (answer, label) ->
                            OutlinedButton(enabled = !busy.value && answer != event.participationStatus, onClick = { answer(answer) }) { Text(tr(label)) }
                        }
                    }
                    // A proposal is calendar mail (plan with Plus) to the organizer of an account calendar's event.
                    val current = proposal
                    // A new time can only be proposed for CalDAV events and only with calendar
                    // mail access. For any other event the proposal controls are hidden.
                    if (calendarMailAccess && event.origin == CalendarEventOrigin.CALDAV) {
                        if (current == null) {
                            TextButton(enabled = !busy.value, onClick = { proposal = InvitationProposalInput.from(event) }) { Text(tr("calendar.propose_new_time")) }
                        } else {
                            InvitationProposalFields(current, !busy.value) { proposal = it }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Disabled while the proposal fields report an error key. The
                                // proposal form closes only when proposeNewTime leaves no error,
                                // but the mutation counter is bumped in either case.
                                OutlinedButton(enabled = !busy.value && current.errorKey == null, onClick = {
                                    busy.value = true
                                    error.value = null
                                    scope.launch {
                                        proposeNewTime(
                                            accounts, noInvitationAccountText, mutationQueue, originalOption, event,
                                            // A new time goes with a tentative answer, or with the decline given before.
                                            event.participationStatus.takeIf { it == InvitationAnswer.DECLINED } ?: InvitationAnswer.TENTATIVE,
                                            current.event.startEpochMillis,
                                            current.event.endEpochMillis, "", eventDraft.value ?: return@launch, i18n, cloudController, shownEvents, store,
                                            eventDraft, error, busy,
                                        )
                                        if (error.value == null) proposal = null
                                        calendarMutationRequest.intValue += 1
                                    }
                                }) { Text(tr("invitation.preview_send_proposal")) }
                                TextButton(enabled = !busy.value, onClick = { proposal = null }) { Text(tr("action.cancel")) }
                            }
                        }
                    }
                }
                OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, singleLine = true,
                    label = { Text(tr("calendar.event_title")) })
                OutlinedTextField(location.value, { location.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, singleLine = true,
                    label = { Text(tr("calendar.event_location")) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Switching to all day hides the time fields without clearing them. Switching
                    // back restores the times typed before.
                    Checkbox(allDay.value, { allDay.value = it }, enabled = !busy.value)
                    Text(tr("calendar.all_day"))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(startDate.value, { startDate.value = it }, Modifier.width(150.dp), enabled = !busy.value, singleLine = true,
                        label = { Text(tr("calendar.start_date")) })
                    if (!allDay.value) OutlinedTextField(startTime.value, { startTime.value = it }, Modifier.width(100.dp), enabled = !busy.value, singleLine = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(endDate.value, { endDate.value = it }, Modifier.width(150.dp), enabled = !busy.value, singleLine = true,
                        label = { Text(tr("calendar.end_date")) })
                    if (!allDay.value) OutlinedTextField(endTime.value, { endTime.value = it }, Modifier.width(100.dp), enabled = !busy.value, singleLine = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("calendar.reminder"))
                    // The reminder label is built from the current value through
                    // calendarReminderLabel, including for the null choice.
                    CalendarEditorChoice(calendarReminderLabel(reminderMinutes.value, i18n), calendarEditorReminderChoices,
                        { calendarReminderLabel(it, i18n) }, !busy.value) { reminderMinutes.value = it }
                    Text(tr("calendar.show_as"))
                    // Show-as is kept as the enum name so that it fits in editorFields(). Saving
                    // turns it back with CalendarShowAs.valueOf.
                    CalendarEditorChoice(tr("calendar.show_as_" + showAs.value.lowercase()), CalendarShowAs.entries,
                        { tr("calendar.show_as_" + it.name.lowercase()) }, !busy.value) { showAs.value = it.name }
                }
                // An occurrence keeps the rule of its series.
                if (!occurrence) CalendarRecurrenceEditor(recurring, recurrence, typedStart, !busy.value) {
                    // The editor state is kept even when no rule can be built from it. The
                    // fallback string still changes recurrenceRule, so the change counts as an
                    // edit.
                    recurrence = it
                    // An until date still being typed makes no rule yet, but counts as a change.
                    recurrenceRule.value = runCatching { calendarRecurrenceRule(it, typedStart ?: start, allDay.value) }.getOrDefault(it.toString())
                }
                OutlinedTextField(description.value, { description.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, minLines = 2,
                    label = { Text(tr("calendar.event_description")) })
                // participantQuery is part of editorFields(), so even a half-typed participant
                // counts as unsaved. The optional field's query, optionalQuery, is not tracked.
                CalendarParticipantsField(attendees, "calendar.participants", !busy.value, participantQuery, contactGateway)
                CalendarParticipantsField(optionalAttendees, "calendar.optional_participants", !busy.value, optionalQuery, contactGateway)
                planningZones.forEach { (address, zones) ->
                    Text(address, style = MaterialTheme.typography.labelMedium)
                    // Each participant's local times are computed from the typed start and end, so
                    // they follow the fields as the user types. A null time is passed through
                    // unchanged.
                    ContactPlanningTimes(zones, typedStart, typedEnd, allDay.value)
                }
                // The invite or update checkbox is offered only for the user's own events and only
                // with mail access. It is disabled while there are no participants.
                if (calendarMailAccess && ownEvent) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(sendMail, { sendMail = it }, enabled = !busy.value && (attendees.value + optionalAttendees.value).isNotEmpty())
                    Text(tr(if (event == null) "calendar.send_invitation" else "calendar.send_update"))
                }
                Text(tr("calendar.attachments"), style = MaterialTheme.typography.labelLarge)
                // Opening an attachment needs a stored event. Deleting one only removes it from
                // the edited list; the change takes effect when the event is saved.
                attachmentFiles.value.forEach { file ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(file.fileName, Modifier.weight(1f))
                        if (event != null) {
                            TextButton(enabled = !busy.value, onClick = { run { OpenEventAttachmentAction(event, cloudController)(file) } }) { Text(tr("notes.open")) }
                        }
                        TextButton(enabled = !busy.value, onClick = { attachmentFiles.value = attachmentFiles.value - file }) { Text(tr("action.delete")) }
                    }
                }
                // pickingAttachment stops a second picker from opening while one is already open.
                // pickAttachment receives that state and the error state, so it can clear the flag
                // and report problems.
                TextButton(enabled = !busy.value && !pickingAttachment.value, onClick = {
                    pickingAttachment.value = true
                    validationError.value = ""
                    scope.launch { pickAttachment(defaultCalendarAttachmentPicker(), false, attachmentFiles, validationError, pickingAttachment) }
                }) { Text(tr("calendar.add_attachment")) }
                if (validationError.value.isNotBlank()) Text(validationError.value, color = MaterialTheme.colorScheme.error)
                // Any buffer change sets bufferEdited, which stops the server refresh from
                // replacing the opened event. Buffers are not part of editorFields().
                EventTimeBufferSection(calendarId.value, buffers, !busy.value, loadDefaults = { emptyList() }) {
                    buffers = it
                    bufferEdited = true
                }
                // The copy panel shows only while a request stands. Its own Cancel button, and the
                // effect that resets copying when it is no longer allowed, both remove it.
                copyRequest.value?.let { request ->
                    CalendarCopyPanel(request, { copyRequest.value = it }, writable, accounts, mutationQueue, store, deviceGateway, cloudController, teamWorkspace, preferences) {
                        copyRequest.value = null
                    }
                }
            }
            // Below the scrolling fields, next to the buttons: a failed save, or times that can't be saved, said at once.
            (error.value ?: seriesLoadError.value.ifBlank { null } ?: timeProblem)?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 6.dp)) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value && selected != null && title.value.isNotBlank(), onClick = {
                val newStart = typedStart
                val newEnd = typedEnd
                val option = selected!!
                when {
                    // Invalid times do not save. Clearing error lets timeProblem show in the error
                    // line below.
                    newStart == null || newEnd == null || timeProblem != null -> error.value = null
                    // A series changes calendar as a whole move on the server (queued as MOVE_SERIES).
                    event != null && isSeries && event.calendarId != option.id -> {
                        // This path covers a series opened as a whole whose chosen calendar
                        // differs from the one it is stored in.
                        busy.value = true
                        // The move works on its own draft, so eventDraft and the close/reopen
                        // effect are not involved. The dialog closes here only after a move that
                        // reports no error.
                        val draft = mutableStateOf<CalendarEventDraft?>(CalendarEventDraft(start, end, option.id, event, target.scope))
                        scope.launch {
                            saveSeriesMove(originalOption, option, mutationQueue, event, draft, calendarMutationRequest, error, busy)
                            if (error.value == null) onClose()
                        }
                    }
                    else -> {
                        // Mail goes out from the calendar's own account when it is a mail account,
                        // else from the first mail account.
                        val account = accounts.firstOrNull { it.accountKey().equals(option.accountEmail, ignoreCase = true) }
                        // The sending account is the target calendar's own account if that account
                        // supports mail, otherwise the first account that supports mail. It may be
                        // null, in which case an empty sender is passed.
                        val invitationAccount = account?.takeIf { it.supportsMail() } ?: accounts.firstOrNull { it.supportsMail() }
                        // Required and optional attendees are merged and duplicates removed
                        // without regard to case; the first spelling of each address is kept.
                        val invited = (attendees.value + optionalAttendees.value).distinctBy { it.lowercase() }
                        // Buffers are dropped when both sides are unset. A non-occurrence takes
                        // the rule built from the editor, an occurrence keeps its series rule, and
                        // a non-recurring event gets null. The all-day zone is set only for
                        // all-day events. The sender address is sent only when there are invitees.
                        val edit = CalendarEventEdit(
                            title.value, description.value, location.value, newStart, newEnd, option.id, reminderMinutes.value,
                            CalendarShowAs.valueOf(showAs.value), buffers.takeIf { it.beforeMinutes != null || it.afterMinutes != null },
                            if (recurring.value && !occurrence) calendarRecurrenceRule(recurrence, newStart, allDay.value) else event?.recurrenceRule?.takeIf { occurrence },
                            invited, optionalAttendees.value.toSet(), attachmentFiles.value, allDay.value, zone.takeIf { allDay.value }, zone,
                            invitationAccount?.emailAddress.orEmpty().takeIf { invited.isNotEmpty() }.orEmpty(),
                            sendInvitation = event == null && sendMail,
                            updateNotification = if (event != null && sendMail) CalendarUpdateNotification.ALL else CalendarUpdateNotification.NONE,
                            notificationComment = "",
                        )
                        // busy is not reset here; saveCalendarEvent is handed the busy state and
                        // ends the action itself.
                        busy.value = true
                        error.value = null
                        scope.launch {
                            // If the draft has already been cleared, the launch returns before
                            // saving and before the counter bump below.
                            saveCalendarEvent(
                                option, eventDraft.value ?: return@launch, edit, teamRead, accounts, cloudController, teamWorkspace,
                                calendarMailFailureText, store, deviceGateway, mutationQueue, preferences, calendarMailFailureText, options, i18n,
                                writableTeamIds, teamOccurrenceConflict, noInvitationAccountText, activeMailAccountKey, onPreferencesUpdate,
                                eventDraft, error, messageSender, calendarMailNotices, calendarMailError, busy,
                            )
                            // Bumped after saveCalendarEvent returns, whether or not it reported
                            // an error.
                            calendarMutationRequest.intValue += 1
                        }
                    }
                }
            }) { Text(tr("calendar.save")) }
        },
        dismissButton = {
            Row {
                // Only an occurrence offers a jump to its whole series.
                if (event != null && occurrence) {
                    TextButton(enabled = !busy.value, onClick = { openSeries(event) }) { Text(tr("calendar.recurring_scope_all")) }
                }
                if (event != null) {
                    // A second press closes an open copy panel. The first target is the event's
                    // own calendar if it is writable, else the first writable calendar.
                    // writable.first() cannot fail here, because canCopy requires at least one
                    // writable calendar.
                    TextButton(enabled = !busy.value && canCopy, onClick = {
                        copyRequest.value = if (copyRequest.value != null) null
                        else CalendarCopyRequest(event, writable.firstOrNull { it.id == event.calendarId } ?: writable.first(), multiple = true)
                    }) { Text(tr("calendar.copy")) }
                }
                // The share action exists only where the platform's share helper is bundled.
                if (event != null && shareCalendarFile != null) {
                    // Sharing runs through run, so it locks the dialog while the file is built and
                    // reports a failure in the error line.
                    TextButton(enabled = !busy.value, onClick = { run { ShareEventFile(event, shareCalendarFile, cloudController)() } }) {
                        Text(tr("calendar.share"))
                    }
                }
                // Delete is offered only for a stored event whose calendar is known, and it is
                // enabled only when that calendar is writable.
                if (event != null && originalOption != null) {
                    TextButton(enabled = !busy.value && originalOption.calendar.isWritable, onClick = {
                        // One occurrence of an account calendar's series is excluded from the series on the server.
                        if (occurrence && event.origin == CalendarEventOrigin.CALDAV) {
                            // The occurrence path closes the dialog directly after removeGridEvent
                            // succeeds. If removeGridEvent fails, run shows the error and the
                            // dialog stays open.
                            run {
                                removeGridEvent(calendars, store, reader, event, true)
                                onClose()
                            }
                        } else if (event.gridUpdateRecipients(accounts) != null) {
                            // An event the user organizes with attendees goes with its cancellation mailed to them (as the
                            // grid's Delete key); the removal's sync runs on in the program's scope once the editor has closed.
                            run {
                                // The team flag comes from the "team-calendar:" prefix of the
                                // calendar id. A returned delivery result is shown as a mail
                                // notice. Clearing the draft afterwards closes the dialog through
                                // the effect, while the sync carries on in cancellationScope.
                                runDeleteEvent(
                                    {}, accounts, noInvitationAccountText, event, event.calendarId.startsWith("team-calendar:"), cloudController,
                                    teamWorkspace, originalOption, cancellationScope, messageSender, "", writableTeamIds, teamRead, deviceGateway,
                                    mutationQueue, store, preferences, reader, cancellations, i18n,
                                )?.let { showCalendarMailDelivery(calendarMailNotices, it) }
                                eventDraft.value = null
                            }
                        } else {
                            // A plain delete hands the draft, the error and busy to
                            // deleteEventSync, which ends the action itself. The counter is bumped
                            // once it returns.
                            busy.value = true
                            error.value = null
                            scope.launch {
                                deleteEventSync(
                                    event, cloudController, teamWorkspace, originalOption, store, writableTeamIds, teamRead, eventDraft, error,
                                    deviceGateway, accounts, mutationQueue, preferences, busy,
                                )
                                calendarMutationRequest.intValue += 1
                            }
                        }
                    }) { Text(tr("action.delete")) }
                }
                // Cancel closes without saving and does not check for unsaved edits; it is
                // disabled only while an action runs.
                TextButton(enabled = !busy.value, onClick = onClose) { Text(tr("action.cancel")) }
            }
        },
    )
}

/**
 * The opened event of an account calendar as its server holds it now, taken into the store: the
 * stored copy while changes to its calendar wait in the queue, null once the server no longer holds it.
 * A series master (just read from the server) stays out: the store holds the series' occurrences.
 */
internal suspend fun refreshOpenedCalDavEvent(
    store: CalendarEventStore,
    queue: CalendarMutationQueue,
    reader: AccountCalendarEventReader,
    account: AccountDraft,
    option: AccountCalendarOption,
    event: CalendarEvent,
): CalendarEvent? = if (event.recurrenceId == null && (!event.recurrenceRule.isNullOrBlank() || event.recurrenceProperties.isNotBlank())) event
    else store.refreshCalDavOccurrence(event, { isCalendarNotBlocked(queue, event) }) { findEventOccurrence(reader, account, option, event) }

/** A calendar of the choice: its name and the account it belongs to (its name, else its address or user). */
@Composable
private fun calendarOptionLabel(option: AccountCalendarOption, accounts: List<AccountDraft>): String {
    // The account is found by comparing its key with the option's accountEmail without regard to
    // case.
    val account = accounts.firstOrNull { it.accountKey().equals(option.accountEmail, ignoreCase = true) }
    // The account name falls back in this order: display name, email address, calendar user name,
    // user name. Without a matching account, a team calendar shows the team title, a local MOrga
    // calendar shows "MOrga", and anything else shows the raw accountEmail.
    val accountName = account?.run { displayName.ifBlank { emailAddress }.ifBlank { calendarUsername.ifBlank { username } } }
        ?: if (option.id.startsWith("team-calendar:")) tr("team_calendar.manage_title")
        else if (option.accountEmail == "@morga.local") "MOrga" else option.accountEmail
    return tr("calendar.calendar_choice", "calendar" to option.calendar.displayName, "account" to accountName)
}

/** A button showing the chosen value that opens the list of [choices]. */
@Composable
private fun <T> CalendarEditorChoice(
    label: String,
    choices: List<T>,
    choiceLabel: @Composable (T) -> String,
    enabled: Boolean,
    onChoose: (T) -> Unit,
) {
    // The open flag is remembered per choice button, so each dropdown opens and closes
    // independently.
    var open by remember { mutableStateOf(false) }
    Box {
        // With no choices the button is disabled, so an empty menu can never be opened.
        TextButton(enabled = enabled && choices.isNotEmpty(), onClick = { open = true }) { Text(label) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Picking an entry reports it and then closes the menu.
            choices.forEach { choice ->
                DropdownMenuItem(text = { Text(choiceLabel(choice)) }, onClick = { onChoose(choice); open = false })
            }
        }
    }
}

/**
 * Addresses separated by commas, kept as a list; the part typed after the last comma ([query]) is
 * looked up in the contacts after a pause in typing, and a suggestion puts its address there.
 */
@Composable
private fun CalendarParticipantsField(
    addresses: MutableState<List<String>>,
    labelKey: String,
    enabled: Boolean,
    query: MutableState<String>,
    contactGateway: ContactSuggestionGateway,
) {
    // Seeded once from the incoming addresses. From then on the field only writes to addresses and
    // never reads it back.
    var text by remember { mutableStateOf(TextFieldValue(addresses.value.joinToString(", "))) }
    var suggestions by remember { mutableStateOf<List<ContactSuggestion>>(emptyList()) }
    // Each change of the query cancels the running lookup and clears the suggestions. Queries
    // shorter than two characters get none. The 160 ms wait means only a query that rests that
    // long is searched. A failed search shows no suggestions, while cancellation is rethrown.
    LaunchedEffect(query.value) {
        suggestions = emptyList()
        if (query.value.length >= 2) {
            delay(160)
            suggestions = try {
                contactGateway.search(query.value)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                emptyList()
            }
        }
    }
    // Commas and semicolons both separate addresses, and empty parts are dropped. For example,
    // "ann, bo" gives the addresses [ann, bo] and the query "bo".
    fun change(value: TextFieldValue) {
        text = value
        addresses.value = value.text.split(',', ';').map { address -> address.trim() }.filter { address -> address.isNotEmpty() }
        query.value = value.text.substringAfterLast(',').substringAfterLast(';').trim()
    }
    OutlinedTextField(text, ::change, Modifier.fillMaxWidth(), enabled = enabled, singleLine = true, label = { Text(tr(labelKey)) })
    // A suggestion keeps everything up to and including the last separator, then appends the
    // chosen address and ", ", with the cursor at the end. For example, "ann, bo" becomes "ann, "
    // followed by the address and ", ". The new query is empty, so the suggestions clear.
    suggestions.forEach { contact ->
        TextButton(enabled = enabled, onClick = {
            val typed = text.text.substring(0, maxOf(text.text.lastIndexOf(','), text.text.lastIndexOf(';')) + 1)
            val value = (if (typed.isEmpty()) "" else "$typed ") + contact.emailAddress + ", "
            change(TextFieldValue(value, TextRange(value.length)))
        }) { Text(if (contact.displayName.isBlank()) contact.emailAddress else "${contact.displayName} <${contact.emailAddress}>") }
    }
}

/** The recurrence: on or off, its frequency and interval, and its end (none, a date or a count). */
@Composable
private fun CalendarRecurrenceEditor(
    recurring: MutableState<Boolean>,
    state: CalendarRecurrenceEditorState,
    start: Long?,
    enabled: Boolean,
    onChange: (CalendarRecurrenceEditorState) -> Unit,
) {
    // The controls edit a copy of the state and report it through onChange. The checkbox alone
    // writes the shared recurring flag directly.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Checkbox(recurring.value, { recurring.value = it }, enabled = enabled)
        Text(tr("calendar.recurrence"))
        if (recurring.value) {
            CalendarEditorChoice(tr("calendar.recurrence_" + state.frequency.name.lowercase()), CalendarRecurrenceFrequency.entries,
                { tr("calendar.recurrence_" + it.name.lowercase()) }, enabled) { onChange(state.copy(frequency = it)) }
            // The interval shows blank for 0. A cleared field stores 0, and negative or
            // non-numeric input is ignored.
            OutlinedTextField(state.interval.takeIf { it > 0 }?.toString().orEmpty(), { value -> value.ifEmpty { "0" }.toIntOrNull()?.takeIf { it >= 0 }?.let { onChange(state.copy(interval = it)) } },
                Modifier.width(90.dp), enabled = enabled, singleLine = true, label = { Text(tr("calendar.recurrence_interval")) })
        }
    }
    // A weekly series repeats on the chosen weekdays; none chosen means the weekday of the start typed in.
    if (recurring.value && state.frequency == CalendarRecurrenceFrequency.WEEKLY) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Weekday codes are the first two letters of the DayOfWeek name, so MONDAY gives MO.
        // Without a valid start no weekday is preselected.
        val startWeekday = start?.let { Instant.ofEpochMilli(it).atZone(ZoneId.of(currentPlanningTimeZoneId())).dayOfWeek.name.take(2) }
        // With no weekdays stored, the start's weekday counts as chosen. The first tap on another
        // day therefore stores both days, for example {MO, WE} for a Monday start when Wednesday
        // is tapped.
        val chosen = state.weekdays.ifEmpty { setOfNotNull(startWeekday) }
        // Weekday names are shown in the language of the app's current text settings.
        val locale = Locale.forLanguageTag(LocalMorgaI18n.current.language.code)
        DayOfWeek.entries.forEach { day ->
            val code = day.name.take(2)
            FilterChip(code in chosen, { onChange(state.copy(weekdays = if (code in chosen) chosen - code else chosen + code)) },
                label = { Text(day.getDisplayName(TextStyle.SHORT, locale)) }, enabled = enabled)
        }
    }
    if (recurring.value) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The same key prefix names both the end choice and its dropdown entries.
        val endKey: (CalendarRecurrenceEnd) -> String = { "calendar.recurrence_" + it.name.lowercase() }
        CalendarEditorChoice(tr(endKey(state.end)), CalendarRecurrenceEnd.entries, { tr(endKey(it)) }, enabled) { onChange(state.copy(end = it)) }
        when (state.end) {
            // The until date is stored as typed. It is validated only through timeProblem in the
            // editor.
            CalendarRecurrenceEnd.UNTIL -> OutlinedTextField(state.untilDate, { onChange(state.copy(untilDate = it)) }, Modifier.width(150.dp),
                enabled = enabled, singleLine = true)
            // The count shows blank for 0 or less, and a cleared field stores 0.
            CalendarRecurrenceEnd.COUNT -> OutlinedTextField(state.count.takeIf { it > 0 }?.toString().orEmpty(), { value -> value.ifEmpty { "0" }.toIntOrNull()?.let { onChange(state.copy(count = it)) } },
                Modifier.width(90.dp), enabled = enabled, singleLine = true)
            // A series without an end needs no extra field.
            CalendarRecurrenceEnd.FOREVER -> Unit
        }
    }
}

/**
 * Copies the event into a calendar on several dates: each date is saved once (a failed date keeps
 * its copy for the retry), in date order; the events already on the chosen dates are listed.
 */
@Composable
private fun CalendarCopyPanel(
    request: CalendarCopyRequest,
    onRequest: (CalendarCopyRequest) -> Unit,
    targets: List<AccountCalendarOption>,
    accounts: List<AccountDraft>,
    mutationQueue: CalendarMutationQueue,
    store: CalendarEventStore,
    deviceGateway: DeviceCalendarGateway,
    cloudController: MorgaCloudController,
    teamWorkspace: TeamCalendarWorkspace,
    preferences: MailPreferences,
    onDone: () -> Unit,
) {
    // Copies run in this panel's own scope, so they stop when the panel leaves composition.
    val scope = rememberCoroutineScope()
    val source = request.source
    // The current target as chosen in the panel. The copy steps read it at the moment they run,
    // and a choice made in the panel updates it.
    val latestCopyTarget = remember { mutableStateOf<AccountCalendarOption?>(request.target) }
    // A new batch is made for each target calendar, so dates saved into one calendar do not count
    // for another.
    val batch = remember(request.target.id) { CalendarCopyBatch() }
    // Remembered for the panel's lifetime and handed to every copy, so device copies confirmed
    // earlier are reused on later saves.
    val confirmedDeviceCopies = remember { mutableMapOf<String, CalendarEvent>() }
    var datesText by remember { mutableStateOf("") }
    var savedDates by remember { mutableStateOf(emptySet<String>()) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val readOnlyMessage = tr("calendar.calendar_read_only")
    // Dates may be separated by commas, semicolons or spaces. Entries that are not valid dates are
    // ignored, and the set removes duplicates.
    val dates = datesText.split(',', ';', ' ').map { it.trim() }.filter { calendarDatePickerMillis(it) != null }.toSet()
    val revision by store.changes.collectAsState()
    val loader = remember { mutableStateOf<DatePickerEventLoader?>(null) }
    // Rebuilt on every composition. Its cache version combines the target id and the store
    // revision, so a target change or any store change reloads the listed events.
    loader.value = DatePickerEventLoader(
        cacheVersion = listOf(request.target.id, revision),
        selectedIds = setOf(request.target.id),
        preloaded = CalendarWindow(0, 0, "", 0, 0),
        read = { window -> store.load(setOf(request.target.id), window.fromEpochMillis, window.toEpochMillis, false) },
        refresh = { null },
    )
    // Each date is read as its own one-day window in the planning zone. A date that cannot be
    // read, or fails to load, contributes nothing to the list.
    val onDates by produceState(emptyList<CalendarEvent>(), dates, loader.value?.cacheVersion) {
        value = dates.flatMap { date ->
            val from = calendarInputEpochMillis(date, "00:00") ?: return@flatMap emptyList()
            val window = CalendarWindow(from, shiftCalendarDays(from, 1, currentPlanningTimeZoneId()), date, 0, 1)
            runCatching { loadCalendarDateSelectionEvents(window, loader) }.getOrDefault(emptyList())
        }
    }
    // Only dates that are not yet saved can be saved. Toggling a date rewrites the text from the
    // valid dates alone, which drops any invalid entries the user had typed.
    val selection = CalendarCopySelection(
        dates = dates,
        savedDates = savedDates,
        selectedTimeLabel = null,
        targetName = request.target.calendar.displayName,
        multiple = request.multiple,
        saving = saving,
        canSave = !saving && (dates - savedDates).isNotEmpty(),
        error = error,
        followUpError = null,
        toggleDate = { date -> datesText = (if (date in dates) dates - date else dates + date).joinToString(", ") },
        confirm = {
            saving = true
            error = null
            scope.launch {
                // Dates are saved one at a time in the comparator's order. A date is marked saved
                // only after its own save returns, so a failure stops the loop, keeps the earlier
                // dates as saved and leaves the rest for a retry.
                try {
                    // The source is resolved against the latest target each time a date prepares
                    // its copy.
                    val prepare = ResolveSourceEvent(source, latestCopyTarget, readOnlyMessage, cloudController)
                    (dates - savedDates).sortedWith(CalendarCopyDateSaveComparator()).forEach { date ->
                        batch.saveDate(date, prepare = { prepare() }) { copy ->
                            copyViewedEventToTarget(
                                copy, cloudController, confirmedDeviceCopies, latestCopyTarget, readOnlyMessage, deviceGateway,
                                accounts, mutationQueue, store, preferences,
                            )
                        }
                        // Marking each date right away keeps it out of the next attempt, so it is
                        // never copied twice.
                        savedDates = savedDates + date
                    }
                    // Runs only once every date has been saved; a failure on any date skips it.
                    refreshViewedEvent(request.target, teamWorkspace, cloudController, store, preferences)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    error = safeUiError(failure)
                } finally {
                    saving = false
                }
            }
        },
        retryFollowUp = {},
    )
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr("calendar.copy"), style = MaterialTheme.typography.labelLarge)
        // Choosing a target updates both the request and latestCopyTarget. The new target id also
        // gives the panel a fresh batch.
        CalendarEditorChoice(calendarOptionLabel(request.target, accounts), targets, { calendarOptionLabel(it, accounts) }, !selection.saving) {
            onRequest(request.copy(target = it))
            latestCopyTarget.value = it
        }
        // The date field is locked while saving, so the set of dates cannot change while a save
        // loop is working through it.
        OutlinedTextField(datesText, { datesText = it }, Modifier.fillMaxWidth(), enabled = !selection.saving, singleLine = true,
            label = { Text(tr("calendar.copy_dates")) })
        // Lists the target calendar's events on the chosen dates, so the user can check for
        // clashes before copying.
        onDates.forEach { Text("${calendarInputDate(it.startEpochMillis)} · ${it.title}", style = MaterialTheme.typography.bodySmall) }
        // Counts the dates saved by this panel so far, including those from earlier attempts.
        if (selection.savedDates.isNotEmpty()) Text(tr("calendar.copy_saved", "count" to selection.savedDates.size))
        selection.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row {
            // Save stays disabled while saving and when every chosen date is already saved.
            TextButton(enabled = selection.canSave, onClick = selection.confirm) { Text(tr("calendar.save")) }
            // Cancel is locked while saving, so the panel cannot be closed in the middle of a copy
            // run.
            TextButton(enabled = !selection.saving, onClick = onDone) { Text(tr("action.cancel")) }
        }
    }
}
