/*
 * Restores, keeps and draws the calendar's agenda sidebar, all through one shared
 * WorkspaceAgendaState. restoreWorkspaceAgenda reads the stored choices into that state.
 * keepWorkspaceAgenda then writes every later change back, with one collector per field.
 * CalendarAgendaPanel reads and changes the same fields while drawing the events, reminders and
 * tasks lists. agendaPeriod and agendaSectionEntries turn the state and a clock into what each
 * section lists; the panel renews the clock each minute, which decides which events count as over.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Reads the agenda's kept choices (sidebar, periods, account filters, task statuses and sort, the
 * show-switches) into [agenda]; a value that is missing or unreadable keeps its default.
 */
internal suspend fun restoreWorkspaceAgenda(store: PreferencesStore, agenda: WorkspaceAgendaState) {
    // Decoding is left to AgendaSidebarSettings.decode, which also receives null when nothing is
    // stored.
    agenda.sidebarSettings = AgendaSidebarSettings.decode(store.loadUiValue("workspace-agenda-sidebar"))
    // The stored form is comma-separated section=period pairs, such as
    // EVENTS=ONE_WEEK,TASKS=TWO_WEEKS. An unknown name or a pair without '=' is skipped, a
    // repeated section keeps its last pair, and nothing stored gives an empty map.
    agenda.periods = store.loadUiValue("workspace-agenda-periods").orEmpty().split(',').mapNotNull { pair ->
        val parts = pair.split('=')
        runCatching { AgendaSection.valueOf(parts[0]) to AgendaPeriod.valueOf(parts[1]) }.getOrNull()
    }.toMap()
    // Events have no account filter. A section whose stored filter is missing or empty gets no map
    // entry, which agendaSectionEntries treats as all accounts.
    agenda.accountFilters = AgendaSection.entries.filter { it != AgendaSection.EVENTS }.associateWith { section ->
        store.loadUiValue("workspace-agenda-account-filters-${section.name}")?.let(CollectionFields::decode).orEmpty().toSet()
    }.filterValues { it.isNotEmpty() }
    // Only a stored value replaces the default statuses. Names no longer among AgendaTaskStatus
    // are dropped, so a list of only unknown names leaves an empty set.
    store.loadUiValue("workspace-agenda-task-statuses")?.let { saved ->
        agenda.taskStatuses = CollectionFields.decode(saved).mapNotNull { name -> AgendaTaskStatus.entries.firstOrNull { it.name == name } }.toSet()
    }
    store.loadUiValue("workspace-agenda-task-sort")?.let { agenda.taskSort = AgendaTaskSort.restore(it) }
    // String?.toBoolean() is true only for "true" in any case, so a missing value turns these
    // switches off.
    agenda.showDeclinedInvitations = store.loadUiValue("calendar-show-declined-invitations").toBoolean()
    agenda.showCalendarTimeBuffers = store.loadUiValue("calendar-show-time-buffers").toBoolean()
    agenda.showCalendarReminders = store.loadUiValue(ShowCalendarRemindersKey).toBoolean()
    agenda.showCompletedCalendarTasks = store.loadUiValue(ShowCompletedCalendarTasksKey).toBoolean()
    agenda.showUndatedCalendarTasks = store.loadUiValue(ShowUndatedCalendarTasksKey).toBoolean()
    // Unlike the switches above, this one defaults to on: toBooleanStrictOrNull accepts only
    // exactly "true" or "false", and anything else, or nothing at all, gives true.
    agenda.showTasksWithoutReminder = store.loadUiValue("workspace-agenda-tasks-without-reminder")?.toBooleanStrictOrNull() ?: true
}

/**
 * Restores the agenda's choices, then keeps each change through its collector until the caller
 * leaves; the restored values themselves are not written again.
 */
internal suspend fun keepWorkspaceAgenda(store: PreferencesStore, diagnostics: DiagnosticService, agenda: WorkspaceAgendaState) {
    // Restoring comes first, so each snapshotFlow below starts from the restored value.
    restoreWorkspaceAgenda(store, agenda)
    // snapshotFlow never completes, so coroutineScope returns only through cancellation of the
    // caller or a failing collector, and either case stops all of them.
    coroutineScope {
        // drop(1) skips the first emission, which is the value just restored, so only later
        // changes are written.
        launch { snapshotFlow { agenda.sidebarSettings }.drop(1).collect(AgendaSidebarCollector(store, diagnostics)) }
        launch { snapshotFlow { agenda.periods }.drop(1).collect(AgendaPeriodsCollector(store, diagnostics)) }
        launch { snapshotFlow { agenda.accountFilters }.drop(1).collect(AgendaFiltersCollector(store, diagnostics)) }
        launch { snapshotFlow { agenda.taskSort }.drop(1).collect(AgendaTaskSortSaver(store, diagnostics)) }
        launch { snapshotFlow { agenda.taskStatuses }.drop(1).collect(AgendaTaskStatusesSaver(store, diagnostics)) }
        launch { snapshotFlow { agenda.showDeclinedInvitations }.drop(1).collect(DeclinedVisibilityCollector(store, diagnostics)) }
        launch { snapshotFlow { agenda.showCalendarTimeBuffers }.drop(1).collect(TimeBuffersVisibilityCollector(store, diagnostics)) }
        launch { snapshotFlow { agenda.showCalendarReminders }.drop(1).collect(RemindersVisibilityCollector(store, diagnostics)) }
        launch { snapshotFlow { agenda.showCompletedCalendarTasks }.drop(1).collect(CompletedTasksVisibilityCollector(store, diagnostics)) }
        launch { snapshotFlow { agenda.showUndatedCalendarTasks }.drop(1).collect(UndatedTasksVisibilityCollector(store, diagnostics)) }
        launch { snapshotFlow { agenda.showTasksWithoutReminder }.drop(1).collect(UndatedTasksSaver(store, diagnostics)) }
    }
}

/** The period a section lists; the events and reminders look a week ahead, the tasks two. */
internal fun agendaPeriod(agenda: WorkspaceAgendaState, section: AgendaSection): AgendaPeriod =
    agenda.periods[section] ?: if (section == AgendaSection.TASKS) AgendaPeriod.TWO_WEEKS else AgendaPeriod.ONE_WEEK

/**
 * The note entries of a section within its period: the reminders, or the tasks of the chosen
 * statuses (undated ones while tasks without reminder are listed) in the chosen order; an account
 * filter keeps only its accounts' entries.
 */
internal fun agendaSectionEntries(agenda: WorkspaceAgendaState, section: AgendaSection, clock: AgendaClock): List<AgendaEntry> {
    // The same period lookup as the panel's chip uses, placed around today's date from the clock.
    val window = agendaPeriod(agenda, section).window(clock.today)
    val accounts = agenda.accountFilters[section].orEmpty()
    // An entry passes when its account is chosen, or no filter is set, and its stamp lies before
    // the window's end. It must also be in the window, have a stamp of 0, or be in the DUE
    // category. So a DUE entry stamped yesterday stays, while a reminder stamped yesterday drops.
    val entries = agendaEntries(agenda.notes?.documents.orEmpty(), clock.now)
        .filter { accounts.isEmpty() || it.account in accounts }
        .filter { it.stamp < window.toEpochMillis && (it.stamp >= window.fromEpochMillis || it.stamp == 0L || it.category == AgendaCategory.DUE) }
    // Reminders drop stamp-0 entries and sort oldest first. Tasks keep entries whose category
    // matches any chosen status, and stamp-0 entries only while tasks without reminder are shown,
    // ordered by the chosen sort or DEADLINE when none is set.
    return if (section == AgendaSection.REMINDERS) {
        entries.filter { it.category == AgendaCategory.REMINDERS && it.stamp != 0L }.sortedBy { it.stamp }
    } else {
        (agenda.taskSort ?: AgendaTaskSort.DEADLINE).sort(
            entries.filter { entry ->
                agenda.taskStatuses.any { it.category == entry.category } && (entry.stamp != 0L || agenda.showTasksWithoutReminder)
            },
        )
    }
}

/**
 * The agenda beside the grid: the coming events of the shown calendars, the note reminders and
 * tasks, each section with its period (and, for notes, its account filter), the task statuses and
 * order and the show-switches. An event opens in the calendar, an entry of the notes opens its note.
 */
@Composable
internal fun CalendarAgendaPanel(
    agenda: WorkspaceAgendaState,
    eventsIn: suspend (CalendarWindow) -> List<CalendarEvent>,
    revision: Any,
    calendarColor: (String) -> Color,
    onOpenNotes: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalMorgaI18n.current
    // One reading of now and today, renewed each minute.
    val clock by produceState(AgendaClock(currentEpochMilliseconds(), calendarDayWindow(1, 0))) {
        while (true) {
            delay(60_000L)
            value = AgendaClock(currentEpochMilliseconds(), calendarDayWindow(1, 0))
        }
    }
    // A changed window, from a new day or a different events period, restarts the loading effect
    // below.
    val eventsWindow = agendaPeriod(agenda, AgendaSection.EVENTS).window(clock.today)
    var events by remember { mutableStateOf<List<CalendarEvent>>(emptyList()) }
    // Reloads when the window or the revision changes. A failed read leaves an empty list, while
    // cancellation is rethrown so a newer reload can take over.
    LaunchedEffect(eventsWindow, revision) {
        events = try {
            eventsIn(eventsWindow).sortedBy { it.startEpochMillis }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            emptyList()
        }
    }
    val eventList = rememberLazyListState()
    // The list keeps the current (or next) event in view.
    val currentEvent = events.indexOfFirst { it.endEpochMillis > clock.now }
    LaunchedEffect(currentEvent, events) { if (currentEvent >= 0) scrollIndicatorToCurrentEvent(eventList, currentEvent) }
    // The reminders section appears only while its sidebar switch is on; events and tasks always
    // appear.
    val sections = AgendaSection.entries.filter { it != AgendaSection.REMINDERS || agenda.sidebarSettings.calendar.showReminders }
    Column(modifier.verticalScroll(rememberScrollState()).padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        sections.forEach { section ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr(section.label), style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                // A period choice replaces only this section's entry in the map, which then counts
                // as a change to be written.
                AgendaPeriodChoice(agendaPeriod(agenda, section)) { agenda.periods = agenda.periods + (section to it) }
            }
            if (section == AgendaSection.EVENTS) {
                LazyColumn(state = eventList, modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
                    // Tapping an event builds the open action and invokes it at once, with an
                    // empty follow-up.
                    items(events, key = calendarEventEditorKeyFunction) { event ->
                        Row(
                            Modifier.fillMaxWidth().clickable { OpenEventInCalendarAction(agenda, event) {}() }.padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(8.dp).background(calendarColor(event.calendarId), CircleShape))
                            // The date is cut to its first six characters, then comes the all-day
                            // text or the start time, then the title; an event already over is
                            // greyed out.
                            Text(
                                event.displayStartDate().take(6) + " " + (if (event.allDay) tr("calendar.all_day") else calendarInputTime(event.startEpochMillis)) + "  " + event.title,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = if (event.endEpochMillis <= clock.now) Color(0xFF98A2B3) else Color.Unspecified,
                                modifier = Modifier.padding(start = 6.dp),
                            )
                        }
                    }
                }
            } else {
                val entries = agendaSectionEntries(agenda, section, clock)
                // Every account the notes' reminders refer to gets a chip, sorted; when there are
                // none, the row is left out.
                val accounts = agenda.notes.referencedReminderAccounts()
                if (accounts.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        accounts.sorted().forEach { account ->
                            val chosen = account in agenda.accountFilters[section].orEmpty()
                            // Toggling removes or adds this account. Removing the last one leaves
                            // an empty set, which lists all accounts again and is not restored as
                            // a filter.
                            FilterChip(chosen, onClick = {
                                val current = agenda.accountFilters[section].orEmpty()
                                agenda.accountFilters = agenda.accountFilters + (section to if (chosen) current - account else current + account)
                            }, label = { Text(account, fontSize = 11.sp) })
                        }
                    }
                }
                if (section == AgendaSection.TASKS) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        AgendaTaskStatus.entries.forEach { status ->
                            val chosen = status in agenda.taskStatuses
                            // Statuses toggle like accounts, but an empty set lists no tasks at
                            // all, since then no category can match.
                            FilterChip(chosen, onClick = { agenda.taskStatuses = if (chosen) agenda.taskStatuses - status else agenda.taskStatuses + status }, label = { Text(tr(status.label), fontSize = 11.sp) })
                        }
                        // A null sort is shown as DEADLINE, the same default agendaSectionEntries
                        // applies.
                        AgendaTaskSortChoice(agenda.taskSort ?: AgendaTaskSort.DEADLINE) { agenda.taskSort = it }
                    }
                    AgendaSwitch(tr("agenda.tasks_without_reminder"), agenda.showTasksWithoutReminder) { agenda.showTasksWithoutReminder = it }
                }
                entries.forEach { entry ->
                    Text(
                        (if (entry.stamp > 0) calendarInputDate(entry.stamp).take(6) + " " + calendarInputTime(entry.stamp) + "  " else "") + entry.title,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth().clickable { OpenNotesAction(agenda, agenda.notes, entry, onOpenNotes)() }.padding(vertical = 2.dp),
                    )
                }
            }
        }
        // The show-switches of the calendar: declined invitations, time buffers, and the notes' reminders,
        // completed and undated tasks in the grid; the agenda's own reminders section.
        AgendaSwitch(tr("agenda.show_reminders_section"), agenda.sidebarSettings.calendar.showReminders) {
            // The sidebar settings are replaced by a copy with only showReminders changed, so the
            // change counts as a new value and hides or shows the reminders section.
            agenda.sidebarSettings = agenda.sidebarSettings.copy(calendar = agenda.sidebarSettings.calendar.copy(showReminders = it))
        }
        AgendaSwitch(tr("calendar.participant_status_declined"), agenda.showDeclinedInvitations) { agenda.showDeclinedInvitations = it }
        AgendaSwitch(tr("calendar.time_buffers"), agenda.showCalendarTimeBuffers) { agenda.showCalendarTimeBuffers = it }
        AgendaSwitch(tr("agenda.reminders"), agenda.showCalendarReminders) { agenda.showCalendarReminders = it }
        AgendaSwitch(tr("agenda.done_tasks"), agenda.showCompletedCalendarTasks) { agenda.showCompletedCalendarTasks = it }
        AgendaSwitch(tr("agenda.undated_tasks"), agenda.showUndatedCalendarTasks) { agenda.showUndatedCalendarTasks = it }
        // The error text is read from the agenda state, which this panel never sets itself.
        if (agenda.notesFailed) Text(i18n.text("agenda.notes_failed"), color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
    }
}

/**
 * A checkbox with a label, where a click anywhere in the row also toggles it; both paths report
 * the new value through onChange.
 */
@Composable
private fun AgendaSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { onChange(!checked) }) {
        Checkbox(checked, onCheckedChange = onChange)
        Text(label, fontSize = 12.sp)
    }
}

/**
 * A text button showing the current period, which opens a menu of every period; choosing one
 * closes the menu before reporting the choice.
 */
@Composable
private fun AgendaPeriodChoice(period: AgendaPeriod, onChange: (AgendaPeriod) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text(agendaPeriodLabel(period), fontSize = 12.sp) }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            AgendaPeriod.entries.forEach { option ->
                DropdownMenuItem(text = { Text(agendaPeriodLabel(option)) }, onClick = { open = false; onChange(option) })
            }
        }
    }
}

/**
 * The label gets the period's day count as its count argument.
 */
@Composable
private fun agendaPeriodLabel(period: AgendaPeriod): String = tr("agenda.period_days", "count" to period.days)

/**
 * The same menu pattern as the period choice, offered over every task sort.
 */
@Composable
private fun AgendaTaskSortChoice(sort: AgendaTaskSort, onChange: (AgendaTaskSort) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text(tr(sort.label), fontSize = 12.sp) }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            AgendaTaskSort.entries.forEach { option ->
                DropdownMenuItem(text = { Text(tr(option.label)) }, onClick = { open = false; onChange(option) })
            }
        }
    }
}
