/*
 * Checks how the calendar workspace lays out, filters, stores and redraws events. Pure layout
 * helpers are checked with plain numbers. Composables are driven through the Compose test rule,
 * with clicks, drags and swipes that end in the editing callbacks or the stores. Several tests use
 * the app's default stores, which keep data between runs, so they make their names unique with
 * System.nanoTime(). Tests that change the global userPlanningTimeZoneId set it back to empty in
 * finally.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.dragAndDrop
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.runComposeUiTest
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.EncryptedCalendarEventStore
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.VCardContactFieldKind
import de.teltedex.caldavmail.domain.calendarFileSources
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.userPlanningTimeZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The grid (a favourite's name too), drag and resize, the agenda, the contact dates, CalDAV calendars and team calendars as the calendar workspace joins them, an unreadable store too (the .ics import is in CalDavRadicaleTest). */
class CalendarWorkspaceJobsTest {
    /**
     * Timed events get an empty time zone, which the layout tests rely on.
     */
    private fun event(uid: String, start: Long, end: Long, allDay: Boolean = false) = CalendarEvent(
        uid = uid, calendarId = "cal", title = uid, description = "", location = "", startEpochMillis = start,
        endEpochMillis = end, timeZoneId = "", organizer = "", etag = "", attendees = emptyList(), sequence = 0, allDay = allDay,
    )

    @Test
    fun weekGridStacksAllDayEventsInLanesAndOverlappingTimedEventsSideBySide() {
        val week = calendarDayWindow(7, 0)
        // calendarCellStart gives the start of a day in the window at the given hour; day 0 at
        // hour 0 is the window's first day.
        val monday = calendarCellStart(week, 0, 0)
        val events = listOf(
            event("trip", monday, calendarCellStart(week, 3, 0), allDay = true),
            event("fair", calendarCellStart(week, 1, 0), calendarCellStart(week, 2, 0), allDay = true),
            event("review", calendarCellStart(week, 2, 13), calendarCellStart(week, 2, 15)),
            event("dentist", calendarCellStart(week, 2, 14), calendarCellStart(week, 2, 16)),
        )
        // trip covers days 0 to 3 (exclusive) and fair covers day 1 to 2; they share day 1, so
        // fair goes to lane 1.
        val allDay = calendarAllDayLayouts(week, events.filter(calendarAllDayEventRanges))
        assertEquals(listOf(Triple("trip", 0 to 3, 0), Triple("fair", 1 to 2, 1)), allDay.map { Triple(it.event.uid, it.startPage to it.endPageExclusive, it.lane) })
        // Index 2 is the third day; review (13 to 15) and dentist (14 to 16) overlap from 14 to
        // 15, so they sit in columns 0 and 1.
        val timed = calendarEventsByDay(week, events.filterNot(calendarAllDayEventRanges)).map(::overlapLayouts)[2]
        assertEquals(listOf("review" to 0, "dentist" to 1), timed.map { it.event.uid to it.column })
        // Both cards on that day report two columns, so each takes half the width.
        assertTrue(timed.all { it.columnCount == 2 })
        // Three lanes or fewer leave nothing folded.
        val expanded = mutableStateOf(true)
        // With two lanes, a fold that was open is closed.
        collapseAllDayWhenFew(2, expanded)
        assertFalse(expanded.value)
    }

    @Test
    fun calendarListHidesAndShowsCalendarsByTheirIdsInThePreferences() {
        val caldav = AccountCalendarOption("grid@localhost", CalendarCollection("https://localhost/grid/home/", "home"))
        // A local calendar is given its id explicitly as the third argument.
        val local = AccountCalendarOption("@morga.local", CalendarCollection("@morga.local\u001Fx", "Privat"), "@morga.local\u001Fx")
        // The contact-date calendar is built with no other sources and found by its fixed id.
        val birthdays = calendarListOptions(emptyList(), emptyList(), emptyList(), "Birthdays", "Notes").first { it.id == ContactDateCalendarId }
        // Only the CalDAV and local calendars are switched off, yet all three count as hidden, the
        // contact-date calendar included.
        val hidden = calendarListVisibility(calendarListVisibility(emptyList(), caldav, false), local, false)
        assertEquals(listOf(false, false, false), listOf(caldav, local, birthdays).map { calendarListVisible(it, hidden) })
        // Switching each one on in turn makes all three visible.
        val shown = listOf(caldav, local, birthdays).fold(hidden) { ids, option -> calendarListVisibility(ids, option, true) }
        assertEquals(listOf(true, true, true), listOf(caldav, local, birthdays).map { calendarListVisible(it, shown) })
    }

    @Test
    fun localCalendarIsMadeShownAndRenamed() = runBlocking {
        val store = defaultCalendarEventStore()
        val status = mutableStateOf("")
        var shown = emptyList<String>()
        // The default store keeps calendars between runs, so a unique name lets single() find only
        // this run's calendar.
        val name = "Privat ${System.nanoTime()}"
        // The visibility callback records which ids are shown; creating the calendar must show it.
        createAndSyncCalendar(store, name, { id, on -> shown = updateVisible(shown, id, on) }, MorgaI18n(de.teltedex.caldavmail.domain.MorgaLanguage.ENGLISH), defaultMorgaCloudController(), status)
        val created = calendarFileSources(store.snapshot()).single { it.name == name }
        assertEquals(listOf(created.id), shown)
        val option = AccountCalendarOption("@morga.local", CalendarCollection(created.id, created.name), created.id)
        // Renames through the option and the store; the check below reads the name back by id.
        renameAndSyncCalendar(store, option, "$name neu", defaultMorgaCloudController(), status)
        assertEquals("$name neu", calendarFileSources(store.snapshot()).single { it.id == created.id }.name)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun agendaDatesAnAllDayEventOnItsOwnDayWhenTheUserZoneLiesWestOfIt() = runComposeUiTest {
        // Midnight in Berlin is the evening before in New York; the grid keeps the all-day event on its date, so does the agenda.
        userPlanningTimeZoneId.value = "America/New_York"
        // Midnight in Berlin two days from today, which is the evening before in New York.
        val start = java.time.LocalDate.now().plusDays(2).atStartOfDay(java.time.ZoneId.of("Europe/Berlin"))
        val offsite = event("offsite", start.toInstant().toEpochMilli(), start.plusDays(1).toInstant().toEpochMilli(), allDay = true)
            .copy(timeZoneId = "Europe/Berlin", title = "Offsite")
        try {
            setContent {
                CompositionLocalProvider(LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH)) {
                    // The event supplier always returns the one event; the color lambda colors
                    // every calendar blue.
                    CalendarAgendaPanel(WorkspaceAgendaState(), { listOf(offsite) }, Unit, { Color.Blue }, {})
                }
            }
            // The expected date is formatted in Berlin time, so the agenda must show the event's
            // own date, not the New York evening.
            val day = start.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM."))
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Offsite", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // The exact line is the date, "All day", two spaces and the title.
            onNodeWithText("$day All day  Offsite").assertExists()
        } finally {
            userPlanningTimeZoneId.value = ""
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun editorShowsAnAllDayEventsDatesInItsOwnZone() = runComposeUiTest {
        // Opened in New York, an all-day event of Berlin shows the dates the grid places it on.
        userPlanningTimeZoneId.value = "America/New_York"
        val start = java.time.LocalDate.now().plusDays(2).atStartOfDay(java.time.ZoneId.of("Europe/Berlin"))
        // Two days long with an exclusive end: the editor must show the start date and the day
        // after as the last day, not start plus two.
        val offsite = event("offsite", start.toInstant().toEpochMilli(), start.plusDays(2).toInstant().toEpochMilli(), allDay = true)
            .copy(timeZoneId = "Europe/Berlin", title = "Offsite")
        val date = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")
        try {
            setContent {
                CompositionLocalProvider(
                    LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH),
                    LocalTeamCalendarWorkspace provides TeamCalendarWorkspace(TeamCalendarReadState(), {}, {}, {}),
                ) {
                    CalendarEventEditorDialog(CalendarEditorTarget(offsite, offsite.startEpochMillis), emptyList(), defaultCalendarEventStore(), defaultCalendarEventReader()) {}
                }
            }
            onNodeWithText(start.format(date)).assertExists()
            onNodeWithText(start.plusDays(1).format(date)).assertExists()
        } finally {
            userPlanningTimeZoneId.value = ""
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun favouriteNameTypedInTheDetailsStaysWhenTheStarIsClicked() = runComposeUiTest {
        // The URL contains nanoTime, so the favourite name stored by an earlier run does not match
        // this option's id.
        val option = AccountCalendarOption("fav@localhost", CalendarCollection("https://localhost/fav/${System.nanoTime()}/", "home"))
        // The panel's preference changes are written back into this state.
        var preferences by mutableStateOf(MailPreferences())
        setContent {
            CompositionLocalProvider(LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH)) {
                CalendarListPanel(listOf(option), preferences, { preferences = it })
            }
        }
        onNodeWithText("home").performClick()
        // Types the favourite name into the editable field found by its label.
        onNode(hasText("Favorite") and hasSetTextAction()).performTextReplacement("Arbeit")
        onNodeWithText("Save").performClick()
        // load is a suspend call, so the condition blocks on it and polls until the name is
        // stored.
        waitUntil(timeoutMillis = 5_000) { runBlocking { CalendarFavoriteNames.load()[option.id] } == "Arbeit" }
        // A counter of writes; later writes make it larger.
        val saved = CalendarFavoriteNames.changes.value
        onNodeWithText("☆").performClick()
        // Waits for a write after the star click, so the check below sees the stored result of
        // that click.
        waitUntil(timeoutMillis = 5_000) { CalendarFavoriteNames.changes.value > saved }
        assertEquals("Arbeit", runBlocking { CalendarFavoriteNames.load()[option.id] })
        // The star adds the calendar to the favourites and keeps the typed name.
        assertTrue(option.id in preferences.favoriteCalendarIds)
    }

    /**
     * Removes the id, then adds it back at the end only when on; for ["a"], "a", true the result
     * is ["a"], so an id is never listed twice.
     */
    private fun updateVisible(ids: List<String>, id: String, on: Boolean) = ids - id + listOfNotNull(id.takeIf { on })

    @Test
    fun agendaKeepsItsChoicesAcrossARestart() = runBlocking {
        val store = defaultPreferencesStore()
        val agenda = WorkspaceAgendaState()
        // Runs the saver on Dispatchers.Default, so it keeps watching while this blocking test
        // changes the state.
        val keeping = launch(Dispatchers.Default) { keepWorkspaceAgenda(store, defaultDiagnosticService(), agenda) }
        // Gives the saver time to start watching before the state changes.
        delay(1_500)
        agenda.periods = mapOf(AgendaSection.EVENTS to AgendaPeriod.THREE_DAYS)
        agenda.accountFilters = mapOf(AgendaSection.TASKS to setOf("a@localhost"))
        agenda.taskStatuses = setOf(AgendaTaskStatus.DONE)
        agenda.taskSort = AgendaTaskSort.TITLE
        agenda.showDeclinedInvitations = true
        // The changes are made outside any composition; sending apply notifications publishes them
        // to snapshot observers such as the saver.
        Snapshot.sendApplyNotifications()
        // Gives the saver time to write before it is cancelled.
        delay(1_000)
        keeping.cancel()
        val restarted = WorkspaceAgendaState()
        // A new state restored from the same store stands in for the next start of the app.
        restoreWorkspaceAgenda(store, restarted)
        assertEquals(AgendaPeriod.THREE_DAYS, agendaPeriod(restarted, AgendaSection.EVENTS))
        assertEquals(mapOf(AgendaSection.TASKS to setOf("a@localhost")), restarted.accountFilters)
        assertEquals(setOf(AgendaTaskStatus.DONE) to AgendaTaskSort.TITLE, restarted.taskStatuses to restarted.taskSort)
        assertTrue(restarted.showDeclinedInvitations)
    }

    @Test
    fun contactDatesAreReadAnewWhenTheChosenBooksChange() = runBlocking {
        val state = ContactDateCalendarState()
        val birthday = CalendarContactDate("anna", "Anna", VCardContactFieldKind.BDAY, de.teltedex.caldavmail.domain.ContactDate(1990, 12, 17))
        // The reader returns the birthday only when the friends book is chosen.
        val read: suspend (String?, Set<String>) -> List<CalendarContactDate> = { _, books -> if ("friends" in books) listOf(birthday) else emptyList() }
        state.refresh(1L, { null }, read)
        assertEquals(emptyList(), state.dates)
        state.selectedBooks = setOf("friends")
        // A second refresh with the same first two arguments must read again, because the chosen
        // books changed.
        state.refresh(1L, { null }, read)
        assertEquals(listOf(birthday), state.dates)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun unreadableStoreShowsItsMessageAndRetryReadsAgain() = runComposeUiTest {
        var broken = true
        val store = EncryptedCalendarEventStore(object : SecureTextStorage {
            // While broken, every read throws; afterwards it returns null, meaning nothing is
            // stored.
            override suspend fun read(name: String): String? = if (broken) error("unreadable") else null
            override suspend fun write(name: String, value: String) = Unit
            override suspend fun delete(name: String) = Unit
        })
        setContent {
            CompositionLocalProvider(LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH)) {
                val read = rememberCalendarStorageRead(store)
                // Shows the error view while the read failed or has no snapshot yet, and the grid
                // text once a snapshot exists.
                if (read.failure != null || read.snapshot == null) CalendarStorageUnavailable(read) else Text("grid")
            }
        }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("The calendar data could not be read.")).fetchSemanticsNodes().isNotEmpty() }
        // Clears the failure before Try again, so the new read succeeds.
        broken = false
        onNodeWithText("Try again").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("grid")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** An unreadable store switched to shows its failure without the snapshot of the store before. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun switchedStoreThatCannotBeReadShowsNoSnapshotOfTheStoreBefore() = runComposeUiTest {
        fun store(broken: Boolean) = EncryptedCalendarEventStore(object : SecureTextStorage {
            override suspend fun read(name: String): String? = if (broken) error("unreadable") else null
            override suspend fun write(name: String, value: String) = Unit
            override suspend fun delete(name: String) = Unit
        })
        var current by mutableStateOf(store(false))
        var read: CalendarStorageRead? = null
        // The composition writes the current read result into the variable on each pass, so the
        // test can inspect it.
        setContent { read = rememberCalendarStorageRead(current) }
        // The working store is read first, so a snapshot exists before the switch.
        waitUntil(timeoutMillis = 5_000) { read?.snapshot != null }
        current = store(true)
        waitUntil(timeoutMillis = 5_000) { read?.failure != null }
        // After switching to the broken store, the previous store's snapshot must not stay
        // visible.
        assertNull(read?.snapshot)
    }

    /**
     * A month card takes no drag (the month has no drag rule); selected there, it stays selected in the
     * week view, where its bottom edge dragged down an hour ends it an hour later with its title (the handle lies on the edge).
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun monthCardSelectedThenResizedInTheWeekKeepsItsTitle() = runComposeUiTest {
        val window = calendarDayWindow(7, 0)
        val start = calendarCellStart(window, 2, 9)
        // Starts on day 2 at 9:00 and lasts two hours.
        val meeting = event("Sitzung", start, start + 7_200_000L)
        var dropped: CalendarEvent? = null
        // The callback records the event a drag or resize ends with; it stays null if none
        // happens.
        val editing = CalendarGridEditing { dropped = it }
        // Starts in the month view; setting this to false later swaps in the week grid with the
        // same editing object.
        var month by mutableStateOf(true)
        setContent {
            CompositionLocalProvider(LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH)) {
                val colors = CalendarGridColors(Color.White, Color.White, Color.White) { Color.Blue }
                if (month) CalendarMonthWeeks(LazyListState(CalendarMonthWeekOrigin), listOf(meeting), emptyList(), colors,
                    mutableStateOf(""), {}, editing, {}, Modifier.size(700.dp, 600.dp))
                else CalendarWeekTimeGrid(window, listOf(meeting), emptyList(), 8, colors, false, editing, { true }, {}, {}, {}, Modifier.size(900.dp, 700.dp))
            }
        }
        // A month card's text is the start time followed by the title.
        val card = calendarInputTime(start) + " Sitzung"
        onNodeWithText(card).performClick()
        mainClock.advanceTimeBy(1_000)
        // A drag on the month card must not produce a drop.
        onNodeWithText(card).performMouseInput { dragAndDrop(center, center + Offset(20.dp.toPx(), 100.dp.toPx())) }
        waitForIdle()
        assertNull(dropped)
        // Switching to the week grid keeps the selection, because the same editing object is
        // passed in.
        month = false
        waitForIdle()
        onNodeWithText("Sitzung").performTouchInput {
            // Two pixels above the bottom edge, where the resize handle lies.
            val edge = Offset(centerX, height - 2f)
            // The touch slop is used up before the drag starts; the remaining 48 dp add one hour.
            swipe(edge, edge + Offset(0f, 48.dp.toPx() + viewConfiguration.touchSlop), 500)
        }
        waitForIdle()
        // The start stays and the end moves from two hours (7_200_000 ms) to three (10_800_000 ms)
        // after it.
        assertEquals(Triple("Sitzung", start, start + 10_800_000L), dropped?.let { Triple(it.title, it.startEpochMillis, it.endEpochMillis) })
    }

    /** A timed event that starts after 23:40 shows in the week grid, its card ending with the day. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun eventStartingLateInTheDayShowsInTheWeekGrid() = runComposeUiTest {
        val window = calendarDayWindow(7, 0)
        // Day 2 at 23:00 plus 50 minutes gives 23:50; the event is five minutes long.
        val start = calendarCellStart(window, 2, 23) + 50 * 60_000L
        setContent {
            CompositionLocalProvider(LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH)) {
                val colors = CalendarGridColors(Color.White, Color.White, Color.White) { Color.Blue }
                CalendarWeekTimeGrid(window, listOf(event("Spät", start, start + 5 * 60_000L)), emptyList(), 8, colors, false,
                    CalendarGridEditing {}, { true }, {}, {}, {}, Modifier.size(900.dp, 700.dp))
            }
        }
        // substring is needed because the card's text also holds the time.
        onNodeWithText("Spät", substring = true).assertExists()
    }

    /** The calendar's Refresh reads the shown team calendars again, not only the store. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun refreshReadsTheTeamCalendarsAgain() = runComposeUiTest {
        var refreshed = 0
        setContent {
            CompositionLocalProvider(
                LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH),
                LocalContactDateCalendar provides ContactDateCalendarState(),
                LocalTeamCalendarWorkspace provides TeamCalendarWorkspace(TeamCalendarReadState(), { refreshed++ }, {}, {}),
            ) {
                CalendarWorkspace(emptyList(), defaultCalendarEventStore(), defaultCalendarEventReader())
            }
        }
        // Read after composing, so a refresh that happened during the first composition is not
        // counted.
        val before = refreshed
        onNodeWithText("Refresh").performClick()
        waitForIdle()
        // One click gives exactly one more refresh.
        assertEquals(before + 1, refreshed)
    }

    /** A selected card renamed in the store (the editor's save) shows its new title in the week grid at once. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun selectedCardShowsTheTitleItWasSavedWith() = runComposeUiTest {
        val store = defaultCalendarEventStore()
        val name = "Grid ${System.nanoTime()}"
        // Creates a local calendar with a unique name and finds its source by that name.
        val source = runBlocking { store.createMorgaCalendar(name); calendarFileSources(store.snapshot()).single { it.name == name } }
        val start = calendarCellStart(calendarWindow(CalendarRangeKind.DAYS, 7), 2, 10)
        val old = "Alt ${System.nanoTime()}"
        // upsert returns the stored event, which the rename below copies.
        val stored = runBlocking { store.upsert(source.id, name, event(old, start, start + 3_600_000L).copy(uid = "rename-$old", calendarId = source.id), false, false) }
        setContent {
            CompositionLocalProvider(
                LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH),
                LocalContactDateCalendar provides ContactDateCalendarState(),
                LocalTeamCalendarWorkspace provides TeamCalendarWorkspace(TeamCalendarReadState(), {}, {}, {}),
            ) {
                CalendarWorkspace(emptyList(), store, defaultCalendarEventReader())
            }
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(old)).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasText(old))[0].performClick()
        mainClock.advanceTimeBy(1_000)
        // Renames the event in the store while its card is selected.
        runBlocking { store.upsert(source.id, name, stored.copy(title = "$old neu"), false, false) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("$old neu")).fetchSemanticsNodes().isNotEmpty() }
        waitForIdle()
        // hasText matches the whole text, so no node may still show the old title; the selected
        // card must not keep its stale copy.
        assertEquals(0, onAllNodes(hasText(old)).fetchSemanticsNodes().size)
    }
}
