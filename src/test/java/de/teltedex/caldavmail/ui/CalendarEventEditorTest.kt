/*
 * Runs the calendar editor's save, series, copy, delete, invitation-answer and share functions
 * against a CalDAV server that start() launches once for the class, and reads the results back
 * through the same event reader. A CalDAV save puts a change into the shared mutation queue, and
 * send() drains that queue to the server, so most tests alternate save and send before they load.
 * With one test instance per class, the event store and the queue persist across tests, so tests
 * use separate days after monday and filter by title. The Compose tests open
 * CalendarEventEditorDialog on a series master, type into its fields, and then inspect the queue.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventAttachment
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.EncryptedCalendarEventStore
import de.teltedex.caldavmail.domain.EncryptedCalendarMutationQueue
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultCalendarDiscovery
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultMessageSender
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.processPendingCalendarMutations
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.tls.HeldCertificate
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Events created and edited, series, copies, queued-change problems and shared event files through the
 * event editor's own save, series, copy and share paths,
 * the calendar mutation queue and a Radicale of the test's own. Skipped without radicale.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CalendarEventEditorTest {
    /**
     * Holds the server process that startRadicale() starts, both in start() and after the offline
     * test. It is null until then, and stop() destroys it only if it was set.
     */
    private var radicale: Process? = null
    private lateinit var dir: File
    /**
     * Set in start() by binding port 0, reading back the port the system assigned, and closing the
     * socket. The same number goes into the server config and into the polling in startRadicale().
     */
    private var port = 0
    private lateinit var account: AccountDraft
    /**
     * The privat and arbeit options pair the account key with the discovered collection whose URL
     * ends in that name. start() fills both.
     */
    private lateinit var privat: AccountCalendarOption
    private lateinit var arbeit: AccountCalendarOption
    private val reader = defaultCalendarEventReader()
    /**
     * One day in milliseconds, 24 × 3,600 × 1,000 = 86,400,000, which the tests use to place
     * events relative to monday.
     */
    private val day = 86_400_000L
    // Mon 14.09.2026 00:00 UTC
    private val monday = 1_789_344_000_000L

    /**
     * A secure storage backed by a plain map, so stored values last only as long as this test
     * instance.
     */
    private class Memory : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /**
     * The store and the queue each get their own Memory, so their entries sit in separate maps.
     */
    private val store = EncryptedCalendarEventStore(Memory())
    private val queue = EncryptedCalendarMutationQueue(Memory())

    /**
     * Polls up to 100 times, 100 ms apart, for about 10 s, until a TCP connect to the port
     * succeeds. After the first success the remaining iterations connect again without sleeping.
     * If no connect ever succeeds, the method still returns.
     */
    private fun startRadicale() {
        // Merges the server's error output into the same log file in the temp directory.
        radicale = ProcessBuilder("radicale", "--config", "$dir/config").redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) }
    }

    @BeforeAll
    fun start() = runBlocking {
        // A failed assumption here skips every test in the class when neither path holds an
        // executable server.
        assumeTrue(listOf("/usr/bin/radicale", "/usr/local/bin/radicale").any { File(it).canExecute() }, "radicale is not installed")
        dir = Files.createTempDirectory("radicale-editor").toFile()
        // The self-signed certificate names localhost. The base URL below uses localhost, so the
        // host name matches even though the server binds 127.0.0.1.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        File(dir, "cert.pem").writeText(certificate.certificatePem())
        File(dir, "key.pem").writeText(certificate.privateKeyPkcs8Pem())
        // A plain htpasswd file whose single entry matches the Basic credentials used by the
        // MKCALENDAR requests, the account, and the invitation PUT.
        File(dir, "users").writeText("user:pass\n")
        port = ServerSocket(0).use { it.localPort }
        // Configures TLS on the chosen port, plain htpasswd authentication, collections under the
        // temp directory, and owner_only rights, so the user works under /user/.
        File(dir, "config").writeText(
            "[server]\nhosts = 127.0.0.1:$port\nssl = True\ncertificate = $dir/cert.pem\nkey = $dir/key.pem\n" +
                "[auth]\ntype = htpasswd\nhtpasswd_filename = $dir/users\nhtpasswd_encryption = plain\n" +
                "[storage]\nfilesystem_folder = $dir/collections\n[rights]\ntype = owner_only\n",
        )
        val trust = File(dir, "trust.p12")
        // Writes the certificate into a PKCS12 file. load(null, null) first creates an empty
        // keystore, which setCertificateEntry requires.
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("radicale", certificate.certificate)
            trust.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        // Makes that file the JVM's default trust store. The properties are set before the first
        // HTTPS call, because the default SSL context reads them when it is first created.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        startRadicale()
        val base = "https://localhost:$port/user/"
        // Creates both calendar collections with MKCALENDAR. The responses are closed without
        // being checked.
        listOf("privat", "arbeit").forEach { name ->
            OkHttpClient().newCall(
                Request.Builder().url("$base$name/").header("Authorization", Credentials.basic("user", "pass"))
                    .method("MKCALENDAR", "".toRequestBody()).build(),
            ).execute().close()
        }
        // The mail fields are left empty. The CalDAV base URL, user, password and accountId point
        // at the local server, and discovery in the next line uses this account.
        account = AccountDraft("", "", "", "", 993, "", 465, base, "user", "pass", accountId = "editor-test")
        val calendars = defaultCalendarDiscovery().discover(account)
        // single() fails if discovery returns no collection, or more than one, whose URL ends in
        // the name.
        privat = AccountCalendarOption(account.accountKey(), calendars.single { it.url.endsWith("/privat/") })
        arbeit = AccountCalendarOption(account.accountKey(), calendars.single { it.url.endsWith("/arbeit/") })
    }

    @AfterAll
    fun stop() {
        radicale?.destroy()
    }

    /**
     * Builds an edit in UTC. The all-day zone is "UTC" only when allDay is set and null otherwise.
     * The calendar argument is always privat.id, whatever option save() is later given.
     */
    private fun edit(title: String, start: Long, end: Long, allDay: Boolean = false, rule: String? = null) = CalendarEventEdit(
        title, "", "", start, end, privat.id, null, CalendarShowAs.BUSY, null, rule, emptyList(), emptySet(), emptyList(), allDay,
        "UTC".takeIf { allDay }, "UTC", "", false, CalendarUpdateNotification.NONE, "",
    )

    /** The editor's Save: the save handler with the editor's draft; the draft ends (null) once it is saved. */
    private suspend fun save(option: AccountCalendarOption, edit: CalendarEventEdit, original: CalendarEvent? = null) {
        // A new event, whose original is null, and an occurrence without a rule are saved as
        // INSTANCE. An original that carries a recurrence rule, such as a series master, is saved
        // as SERIES.
        val scope = if (original?.recurrenceRule != null) CalendarRecurrenceScope.SERIES else CalendarRecurrenceScope.INSTANCE
        // The draft sits in mutable state so that saveCalendarEvent can clear it. The draft being
        // null afterwards shows that the save ran to its end.
        val draft = mutableStateOf<CalendarEventDraft?>(CalendarEventDraft(edit.startEpochMillis, edit.endEpochMillis, option.id, original, scope))
        val error = mutableStateOf<String?>(null)
        val team = TeamCalendarReadState()
        saveCalendarEvent(
            option, draft.value!!, edit, team, listOf(account), defaultMorgaCloudController(), TeamCalendarWorkspace(team, {}, {}, {}), "",
            store, defaultDeviceCalendarGateway(), queue, MailPreferences(), "", listOf(privat, arbeit), MorgaI18n(MorgaLanguage.GERMAN),
            emptySet(), "", "", "", {}, draft, error, defaultMessageSender(), mutableStateOf(emptySet()), mutableStateOf(null), mutableStateOf(true),
        )
        // A save that set an error or left the draft open fails every test that calls save().
        assertEquals(null, error.value)
        assertEquals(null, draft.value)
    }

    /**
     * Formats epoch milliseconds as compact UTC iCalendar time. For example, monday gives its date
     * followed by T000000Z.
     */
    private fun utc(millis: Long) = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis))

    /**
     * Drains the queue to the server for the test account. The result is read in the offline test
     * for its pendingSourceIds.
     */
    private suspend fun send() = processPendingCalendarMutations(listOf(account), reader, store, queue) { false }

    /**
     * Reads from the server in a window running from 7 days before monday to 60 days after it, and
     * keeps only events with the given title.
     */
    private suspend fun load(option: AccountCalendarOption, title: String) =
        reader.load(account, option.calendar, monday - 7 * day, monday + 60 * day).filter { it.title == title }

    @Test
    fun weeklyAllDayEventWithItsPartsIsReadBackFromTheServer() = runBlocking<Unit> {
        // A weekly rule with interval 1 that ends after a count of 3 occurrences.
        val recurrence = CalendarRecurrenceEditorState(
            CalendarRecurrenceFrequency.WEEKLY, 1, emptySet(), CalendarMonthlyPattern.DAY_OF_MONTH, CalendarRecurrenceEnd.COUNT, "", 3,
        )
        // The size 6 equals the byte length of "Agenda", whose Base64 form becomes the attachment
        // content.
        val file = CalendarEventAttachment("agenda.txt", "text/plain", 6, Base64.getEncoder().encodeToString("Agenda".toByteArray()))
        val full = edit("Wochenrunde", monday, monday + day, allDay = true, rule = calendarRecurrenceRule(recurrence, monday, true)).copy(
            reminderMinutes = 15, showAs = CalendarShowAs.FREE, timeBuffers = CalendarEventTimeBuffers(15, null),
            attendees = listOf("a@example.org", "b@example.org"), optionalAttendees = setOf("b@example.org"), attachments = listOf(file),
        )
        // The save queues exactly one change, and nothing reaches the server until send() runs.
        save(privat, full)
        assertEquals(1, queue.pending().size)
        send()
        val occurrences = load(privat, "Wochenrunde")
        // Three weekly starts: monday, monday + 7 days and monday + 14 days. The list is sorted so
        // that the reader's order does not matter.
        assertEquals(listOf(monday, monday + 7 * day, monday + 14 * day), occurrences.map { it.startEpochMillis }.sorted())
        val first = occurrences.minBy { it.startEpochMillis }
        assertTrue(first.allDay)
        assertEquals(15, first.reminderMinutes)
        assertEquals(CalendarShowAs.FREE, first.showAs)
        assertEquals(setOf("b@example.org"), first.optionalAttendees)
        assertEquals(listOf("agenda.txt"), first.attachments.map { it.fileName })
        // The 15-minute before-buffer comes back through teamTimeBuffers, and the absent
        // after-buffer stays null.
        assertEquals(15, first.teamTimeBuffers?.beforeMinutes)
        // A new event is stored with the sequence its invitation mail carries.
        assertEquals(0, first.sequence)
        assertTrue(queue.pending().isEmpty())
    }

    @Test
    fun wholeSeriesIsEditedAndThenMovedToTheOtherCalendar() = runBlocking<Unit> {
        // Monday at 10:00 UTC, since 10 × 3,600,000 ms is ten hours. The rule then gives three
        // daily one-hour occurrences.
        val start = monday + 10 * 3_600_000L
        save(privat, edit("Serie", start, start + 3_600_000L, rule = "FREQ=DAILY;COUNT=3"))
        send()
        val occurrence = load(privat, "Serie").minBy { it.startEpochMillis }
        // Seeds the store with only the first occurrence, so it holds no series master for the
        // opener to find.
        store.refreshCalDavSource(privat.id, "privat", monday - day, monday + 7 * day) { listOf(occurrence) }
        // The store holds no series master, so the opener offers the occurrence and the editor reads
        // the master from the server (openRecurringSeriesFromOptions).
        var opened: Pair<CalendarEvent, CalendarRecurrenceScope>? = null
        openRecurringEvent(store, { event, scope -> opened = event to scope }, occurrence)
        assertEquals(CalendarRecurrenceScope.INSTANCE, opened?.second)
        val loadError = mutableStateOf("")
        // The occurrence is handed over with calendarId set to privat.id, the id that the options
        // list uses.
        openRecurringSeriesFromOptions(listOf(privat), listOf(account), reader, occurrence.copy(calendarId = privat.id), { event, scope -> opened = event to scope }, mutableStateOf(null), loadError)
        val master = opened!!.first
        // Success here means SERIES scope with an empty load error.
        assertEquals(CalendarRecurrenceScope.SERIES to "", opened!!.second to loadError.value)
        assertEquals(null, master.recurrenceId)
        // Passing the master as the original makes save() choose SERIES, so the new title applies
        // to all three occurrences.
        save(privat, edit("Serie neu", master.startEpochMillis, master.endEpochMillis, rule = master.recurrenceRule), master)
        send()
        assertEquals(3, load(privat, "Serie neu").size)

        val series = readCalDavSeriesMaster(reader, account, privat.calendar, load(privat, "Serie neu").first().copy(calendarId = privat.id))
        val error = mutableStateOf<String?>(null)
        // Queues the move of the whole series from privat to arbeit. After send, all three
        // occurrences are in arbeit and none are left in privat.
        saveSeriesMove(privat, arbeit, queue, series, mutableStateOf(null), mutableIntStateOf(0), error, mutableStateOf(true))
        assertEquals(null, error.value)
        send()
        assertEquals(3, load(arbeit, "Serie neu").size)
        assertTrue(load(privat, "Serie neu").isEmpty())
    }

    /** The grid's refresh: a range read before is read again only when due or forced ("Refresh"); a failure is handed back. */
    @Test
    fun gridRefreshReadsACoveredRangeAgainOnlyWhenForced() = runBlocking<Unit> {
        // A separate store, so the shared store's events do not appear in titles().
        val grid = EncryptedCalendarEventStore(Memory())
        val from = monday + 35 * day
        suspend fun refresh(force: Boolean, accounts: List<AccountDraft> = listOf(account)) =
            refreshCalendarRangeOption(privat, force, MailPreferences(), grid, from, from + 7 * day, accounts, reader, defaultDeviceCalendarGateway())
        suspend fun titles() = grid.load(setOf(privat.id), from, from + 7 * day, false).map { it.title }.toSet()
        save(privat, edit("Erster Lauf", from + 3_600_000L, from + 7_200_000L))
        send()
        // The forced read covers the week and finds "Erster Lauf". A null result means no failure
        // was handed back.
        assertEquals(null, refresh(true))
        save(privat, edit("Zweiter Lauf", from + day, from + day + 3_600_000L))
        send()
        // The week was read just before, so an unforced refresh does not read it again, and
        // "Zweiter Lauf" stays out of the grid until the next forced read.
        assertEquals(null, refresh(false))
        assertEquals(setOf("Erster Lauf"), titles())
        assertEquals(null, refresh(true))
        assertEquals(setOf("Erster Lauf", "Zweiter Lauf"), titles())
        // With no accounts the failure is returned as an IllegalStateException, not thrown.
        assertTrue(refresh(true, emptyList()) is IllegalStateException)
    }

    /** An opened event is read again from its server: not while its calendar has queued changes; one deleted there leaves the store. */
    @Test
    fun openedEventIsReadAgainFromTheServer() = runBlocking<Unit> {
        val start = monday + 40 * day
        save(privat, edit("Stand 1", start, start + 3_600_000L))
        send()
        val opened = store.load(setOf(privat.id), start, start + day, false).single { it.title == "Stand 1" }
        // Changes the server copy directly, outside the store and the queue.
        reader.save(account, privat.calendar, load(privat, "Stand 1").single().copy(title = "Stand 2"))
        // "Wartet" is queued but not sent, so privat has a queued change and the refresh returns
        // the stored "Stand 1".
        save(privat, edit("Wartet", start + day, start + day + 3_600_000L))
        assertEquals("Stand 1", refreshOpenedCalDavEvent(store, queue, reader, account, privat, opened)?.title)
        send()
        // Once send() has emptied the queue, the refresh reads the server's "Stand 2".
        assertEquals("Stand 2", refreshOpenedCalDavEvent(store, queue, reader, account, privat, opened)?.title)
        reader.delete(account, privat.calendar, load(privat, "Stand 2").single())
        // The event is gone on the server, so the refresh returns null and removes it from the
        // store.
        assertEquals(null, refreshOpenedCalDavEvent(store, queue, reader, account, privat, opened))
        assertTrue(store.load(setOf(privat.id), start, start + day, false).none { it.uid == opened.uid })
        // A series opened whole (its master read from the server) leaves the grid's occurrences as they are.
        save(privat, edit("Reihe", start + 2 * day, start + 2 * day + 3_600_000L, rule = "FREQ=DAILY;COUNT=2"))
        send()
        store.refreshCalDavSource(privat.id, "privat", start, start + 7 * day) { load(privat, "Reihe").map { it.copy(calendarId = privat.id) } }
        val (first, second) = store.load(setOf(privat.id), start, start + 7 * day, false).filter { it.title == "Reihe" }.sortedBy { it.startEpochMillis }
        // Deletes the first daily occurrence through the grid, so only the second one stays in the
        // store.
        removeGridEvent(listOf(account to privat.calendar), store, reader, first, true)
        val master = readCalDavSeriesMaster(reader, account, privat.calendar, second)
        // Refreshing the master must not bring the deleted first occurrence back into the store.
        refreshOpenedCalDavEvent(store, queue, reader, account, privat, master)
        assertEquals(listOf(second.startEpochMillis), store.load(setOf(privat.id), start, start + 7 * day, false).filter { it.title == "Reihe" }.map { it.startEpochMillis })
    }

    /** "Occurrences" emptied and typed again holds what was typed (Ctrl+A, Backspace, 4 saves COUNT=4). */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun occurrencesFieldIsEmptiedAndTypedAgain() = runComposeUiTest {
        // Thursday 11:00 UTC in monday's week, three days after monday.
        val start = monday + 3 * day + 11 * 3_600_000L
        val master = runBlocking {
            save(privat, edit("Zehnmal", start, start + 3_600_000L, rule = "FREQ=WEEKLY;COUNT=10"))
            send()
            readCalDavSeriesMaster(reader, account, privat.calendar, load(privat, "Zehnmal").first().copy(calendarId = privat.id))
        }
        setContent {
            CompositionLocalProvider(
                LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH),
                LocalTeamCalendarWorkspace provides TeamCalendarWorkspace(TeamCalendarReadState(), {}, {}, {}),
            ) {
                // SERIES scope opens the whole rule. English strings make "Save" and the dialog
                // texts match.
                CalendarEventEditorDialog(CalendarEditorTarget(master, master.startEpochMillis, CalendarRecurrenceScope.SERIES), listOf(account to privat.calendar), store, reader, mutationQueue = queue) {}
            }
        }
        // Finds the field that shows "10" and accepts text, then matches it by semantics id, so
        // the matcher keeps finding it after its text changes.
        val id = onNode(hasText("10") and hasSetTextAction()).fetchSemanticsNode().id
        val field = onNode(SemanticsMatcher("occurrences") { it.id == id })
        field.performTextClearance()
        field.performTextInput("4")
        onNodeWithText("Save").performClick()
        // Saving does not finish within the click, so the test waits until the change shows up in
        // the queue.
        waitUntil(timeoutMillis = 10_000) { runBlocking { queue.pending() }.isNotEmpty() }
        runBlocking { send() }
        // COUNT=4 gives four occurrences, all inside the load window.
        assertEquals(4, runBlocking { load(privat, "Zehnmal") }.size)
    }

    /** "Every" emptied and typed again holds what was typed (Ctrl+A, Backspace, 2 saves INTERVAL=2). */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun intervalFieldIsEmptiedAndTypedAgain() = runComposeUiTest {
        // Saturday 11:00 UTC, five days after monday.
        val start = monday + 5 * day + 11 * 3_600_000L
        val master = runBlocking {
            save(privat, edit("Jede dritte", start, start + 3_600_000L, rule = "FREQ=WEEKLY;INTERVAL=3"))
            send()
            readCalDavSeriesMaster(reader, account, privat.calendar, load(privat, "Jede dritte").first().copy(calendarId = privat.id))
        }
        setContent {
            CompositionLocalProvider(
                LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH),
                LocalTeamCalendarWorkspace provides TeamCalendarWorkspace(TeamCalendarReadState(), {}, {}, {}),
            ) {
                CalendarEventEditorDialog(CalendarEditorTarget(master, master.startEpochMillis, CalendarRecurrenceScope.SERIES), listOf(account to privat.calendar), store, reader, mutationQueue = queue) {}
            }
        }
        // The field shows "3", taken from INTERVAL=3 in the saved rule.
        val id = onNode(hasText("3") and hasSetTextAction()).fetchSemanticsNode().id
        val field = onNode(SemanticsMatcher("every") { it.id == id })
        field.performTextClearance()
        field.performTextInput("2")
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 10_000) { runBlocking { queue.pending() }.isNotEmpty() }
        // single() requires exactly one queued change. The semicolon after the value shows that
        // more rule parts follow INTERVAL=2.
        assertTrue("INTERVAL=2;" in runBlocking { queue.pending() }.single().event.recurrenceRule.orEmpty())
        // Sending empties the queue, so it does not hold this change for the tests that follow.
        runBlocking { send() }
    }

    /** A changed recurrence is an unsaved change: opening another event of the day asks first. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun changedRecurrenceAsksBeforeAnotherEventOfTheDayOpens() = runComposeUiTest {
        // Day 20 at 09:00 UTC. "Nebenan" runs 11:00–12:00 and "Danach" runs 13:00–14:00 on the
        // same day, so the editor lists them with the series.
        val start = monday + 20 * day + 9 * 3_600_000L
        val master = runBlocking {
            save(privat, edit("Alle drei Wochen", start, start + 3_600_000L, rule = "FREQ=WEEKLY;INTERVAL=3"))
            save(privat, edit("Nebenan", start + 2 * 3_600_000L, start + 3 * 3_600_000L))
            save(privat, edit("Danach", start + 4 * 3_600_000L, start + 5 * 3_600_000L))
            send()
            readCalDavSeriesMaster(reader, account, privat.calendar, load(privat, "Alle drei Wochen").first().copy(calendarId = privat.id))
        }
        var opened: CalendarEditorTarget? = null
        setContent {
            CompositionLocalProvider(
                LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH),
                LocalTeamCalendarWorkspace provides TeamCalendarWorkspace(TeamCalendarReadState(), {}, {}, {}),
            ) {
                CalendarEventEditorDialog(CalendarEditorTarget(master, master.startEpochMillis, CalendarRecurrenceScope.SERIES), listOf(account to privat.calendar), store, reader,
                    mutationQueue = queue, onOpen = { opened = it }) {}
            }
        }
        val id = onNode(hasText("3") and hasSetTextAction()).fetchSemanticsNode().id
        val field = onNode(SemanticsMatcher("every") { it.id == id })
        field.performTextClearance()
        field.performTextInput("2")
        // Waits until the same-day events are listed in the editor under their content
        // descriptions.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasContentDescription("Nebenan")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Nebenan").performClick()
        // The confirmation question appears and onOpen is never called, so the edited series stays
        // open.
        onNodeWithText("Discard the unsaved changes?").assertExists()
        assertEquals(null, opened)
    }

    /** A series whose "Until" date is emptied is not saved; the editor says the date is invalid. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun seriesWithAnEmptyUntilDateIsNotSaved() = runComposeUiTest {
        // Friday 11:00 UTC, four days after monday.
        val start = monday + 4 * day + 11 * 3_600_000L
        val master = runBlocking {
            // take(8) keeps the yyyyMMdd date of start + 2 days. UNTIL therefore reads that date
            // followed by T235959Z, which includes the third day.
            save(privat, edit("Bis", start, start + 3_600_000L, rule = "FREQ=DAILY;UNTIL=${utc(start + 2 * day).take(8)}T235959Z"))
            send()
            readCalDavSeriesMaster(reader, account, privat.calendar, load(privat, "Bis").first().copy(calendarId = privat.id))
        }
        setContent {
            CompositionLocalProvider(
                LocalMorgaI18n provides MorgaI18n(MorgaLanguage.ENGLISH),
                LocalTeamCalendarWorkspace provides TeamCalendarWorkspace(TeamCalendarReadState(), {}, {}, {}),
            ) {
                CalendarEventEditorDialog(CalendarEditorTarget(master, master.startEpochMillis, CalendarRecurrenceScope.SERIES), listOf(account to privat.calendar), store, reader, mutationQueue = queue) {}
            }
        }
        // Finds the Until field by the date that calendarInputDate shows for start + 2 days, then
        // clears it.
        onNode(hasText(calendarInputDate(start + 2 * day)) and hasSetTextAction()).performTextClearance()
        onNodeWithText("Save").performClick()
        onNodeWithText("Invalid date or time.").assertExists()
        // The invalid date stops the save before anything is queued.
        assertTrue(runBlocking { queue.pending() }.isEmpty())
    }

    /** A series with a date deleted in the grid, saved whole unchanged, keeps that date empty in the store. */
    @Test
    fun seriesSavedWholeKeepsItsDeletedDate() = runBlocking<Unit> {
        val start = monday + 50 * day
        save(privat, edit("Woche", start, start + 3_600_000L, rule = "FREQ=WEEKLY;COUNT=3"))
        send()
        // Seeds the store with three weeks from the server's occurrences, copied with privat.id.
        store.refreshCalDavSource(privat.id, "privat", start, start + 21 * day) { load(privat, "Woche").map { it.copy(calendarId = privat.id) } }
        val (first, second) = store.load(setOf(privat.id), start, start + 21 * day, false).filter { it.title == "Woche" }.sortedBy { it.startEpochMillis }
        // Deletes the middle week in the grid before the master is read.
        removeGridEvent(listOf(account to privat.calendar), store, reader, second, true)
        val master = readCalDavSeriesMaster(reader, account, privat.calendar, first)
        save(privat, edit("Woche", master.startEpochMillis, master.endEpochMillis, rule = master.recurrenceRule), master)
        send()
        // Saving the unchanged master must keep the middle date empty, leaving only start and
        // start + 14 days.
        assertEquals(listOf(start, start + 14 * day), store.load(setOf(privat.id), start, start + 21 * day, false).filter { it.title == "Woche" }.map { it.startEpochMillis })
    }

    @Test
    fun eventIsCopiedToTwoDates() = runBlocking<Unit> {
        // Day 30 at 09:00 UTC.
        val start = monday + 30 * day + 9 * 3_600_000L
        save(privat, edit("Kopie", start, start + 3_600_000L))
        // Taken from the store right after the save, where the new event is already visible before
        // send.
        val source = store.load(setOf(privat.id), start - day, start + day, false).single { it.title == "Kopie" }
        send()
        val batch = CalendarCopyBatch()
        val target = mutableStateOf<AccountCalendarOption?>(arbeit)
        // The dates are listed later first, and the comparator sets the order in which they are
        // saved.
        val dates = listOf(calendarInputDate(start + 3 * day), calendarInputDate(start + day))
        // Each date runs through the batch with the same source, and each resulting copy is queued
        // for arbeit.
        dates.sortedWith(CalendarCopyDateSaveComparator()).forEach { date ->
            batch.saveDate(date, prepare = { source }) { copy ->
                copyViewedEventToTarget(
                    copy, defaultMorgaCloudController(), mutableMapOf(), target, "read-only", defaultDeviceCalendarGateway(),
                    listOf(account), queue, store, MailPreferences(),
                )
            }
        }
        send()
        // Copies exist on the second days 1 and 3, and the source stays alone in privat.
        assertEquals(listOf(start + day, start + 3 * day), load(arbeit, "Kopie").map { it.startEpochMillis }.sorted())
        assertEquals(1, load(privat, "Kopie").size)
    }

    @Test
    fun changeMadeWhileTheServerIsDownWaitsAndIsSentLater() = runBlocking<Unit> {
        val start = monday + 40 * day + 8 * 3_600_000L
        // Stops the server and waits for it to exit, so that send cannot connect.
        radicale?.destroy()
        radicale?.waitFor()
        try {
            save(privat, edit("Offline", start, start + 3_600_000L))
            // A failed send keeps the change queued with a non-blank lastError and reports privat
            // among the pending sources, while the store still shows the event.
            val result = send()
            val waiting = queue.pending().single()
            assertTrue(waiting.lastError.isNotBlank())
            assertTrue(privat.id in result.pendingSourceIds)
            assertEquals(listOf("Offline"), store.load(setOf(privat.id), start - day, start + day, false).map { it.title })
        } finally {
            // Restarts the server in finally, so the following steps and later tests have a server
            // even if an assertion fails.
            startRadicale()
        }
        send()
        assertTrue(queue.pending().isEmpty())
        assertEquals(listOf(start), load(privat, "Offline").map { it.startEpochMillis })
    }

    /**
     * monday + 2 days + 36,000,000 ms is Wednesday 10:00 UTC. With no rule, weekly takes BYDAY=WE
     * from that start.
     */
    @Test
    fun weeklySeriesRepeatsOnTheWeekdayOfTheTypedStart() {
        // The editor opened without a rule; the start typed in is a Wednesday.
        assertEquals("FREQ=WEEKLY;BYDAY=WE", calendarRecurrenceRule(calendarRecurrenceEditorState(null), monday + 2 * day + 36_000_000L, false))
    }

    @Test
    fun localCalendarEventIsKeptForTheCloudAndDeletedFromTheEditor() = runBlocking<Unit> {
        val local = AccountCalendarOption("@morga.local", CalendarCollection("@morga.local\u001Fhaus", "Haus", locallyOwned = true), "@morga.local\u001Fhaus")
        // The save puts the event into the store with MORGA_LOCAL origin and a dirty record.
        save(local, edit("Lokal", monday, monday + 3_600_000L))
        val saved = store.load(setOf(local.id), monday - day, monday + day, false).single()
        assertEquals(CalendarEventOrigin.MORGA_LOCAL, saved.origin)
        assertTrue(store.snapshot().records.single { it.sourceId == local.id }.dirty)
        val draft = mutableStateOf<CalendarEventDraft?>(CalendarEventDraft(saved.startEpochMillis, saved.endEpochMillis, local.id, saved))
        val team = TeamCalendarReadState()
        // Deletion clears the draft and hides the event from store loads, while the record stays
        // as deleted and dirty.
        deleteEventSync(
            saved, defaultMorgaCloudController(), TeamCalendarWorkspace(team, {}, {}, {}), local, store, emptySet(), team, draft,
            mutableStateOf(null), defaultDeviceCalendarGateway(), listOf(account), queue, MailPreferences(), mutableStateOf(true),
        )
        assertEquals(null, draft.value)
        assertTrue(store.load(setOf(local.id), monday - day, monday + day, false).isEmpty())
        // The deletion waits for the cloud sync as a tombstone.
        assertTrue(store.snapshot().records.single { it.sourceId == local.id }.let { it.deleted && it.dirty })
    }

    @Test
    fun invitationIsAnsweredForOneOccurrenceFromTheEditor() = runBlocking<Unit> {
        // The copy's address matches the ATTENDEE line, so the answer is made as that attendee.
        val me = account.copy(emailAddress = "me@example.test")
        val start = monday + 50 * day + 14 * 3_600_000L
        // Uses CRLF line endings as in iCalendar. The series has three daily occurrences, each
        // needing an answer from me.
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:runde-1\r\nDTSTAMP:20260901T080000Z\r\n" +
            "DTSTART:${utc(start)}\r\nDTEND:${utc(start + 3_600_000L)}\r\nRRULE:FREQ=DAILY;COUNT=3\r\nSUMMARY:Runde\r\n" +
            "ORGANIZER:mailto:boss@example.test\r\nATTENDEE;PARTSTAT=NEEDS-ACTION:mailto:me@example.test\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        // Uploads the invitation directly with PUT, bypassing the queue.
        OkHttpClient().newCall(
            Request.Builder().url(privat.calendar.url + "runde-1.ics").header("Authorization", Credentials.basic("user", "pass"))
                .put(ics.toRequestBody()).build(),
        ).execute().close()
        // Index 1 is the second of the three sorted occurrences.
        val second = reader.load(me, privat.calendar, start, start + 3 * day).sortedBy { it.startEpochMillis }[1].copy(calendarId = privat.id)
        val draft = mutableStateOf<CalendarEventDraft?>(CalendarEventDraft(second.startEpochMillis, second.endEpochMillis, privat.id, second))
        val error = mutableStateOf<String?>(null)
        // No organizer mail on the free plan: the answer goes to the server only.
        respondToEventSave(
            false, second, listOf(me), "", defaultMessageSender(), InvitationAnswer.ACCEPTED, "", store, draft.value!!, "",
            CalendarSeriesReplyOption.INSTANCE, emptyList(), queue, privat, MorgaI18n(MorgaLanguage.GERMAN), defaultMorgaCloudController(),
            emptyList(), draft, mutableIntStateOf(0), error, mutableStateOf(emptySet()), mutableStateOf(null), mutableStateOf(false),
            mutableStateOf(true),
        )
        assertEquals(null, error.value)
        assertEquals(InvitationAnswer.ACCEPTED, draft.value?.original?.participationStatus)
        processPendingCalendarMutations(listOf(me), reader, store, queue) { false }
        assertTrue(queue.pending().isEmpty())
        val answers = reader.load(me, privat.calendar, start, start + 3 * day).sortedBy { it.startEpochMillis }.map { it.participationStatus }
        // Only the answered middle occurrence carries ACCEPTED, and the other two keep a null
        // status.
        assertEquals(listOf(null, InvitationAnswer.ACCEPTED, null), answers)
        // A new time is calendar mail: without a plan that includes it nothing is queued.
        proposeNewTime(
            listOf(me), "", queue, privat, second, InvitationAnswer.TENTATIVE, start + 3_600_000L, start + 7_200_000L, "", draft.value!!,
            MorgaI18n(MorgaLanguage.GERMAN), defaultMorgaCloudController(), emptyList(), store, draft, error, mutableStateOf(true),
        )
        // Proposing a new time sets an error and leaves the queue empty.
        assertTrue(error.value != null && queue.pending().isEmpty())
    }

    @Test
    fun sharedEventFileLeavesTheLocalAlarmOut() = runBlocking<Unit> {
        // A 10-minute reminder, which the shared file must leave out.
        val event = CalendarEvent("share-1", privat.id, "Teilen", "", "", monday, monday + 3_600_000L, "UTC", "", emptyList(), 0, reminderMinutes = 10)
        var shared: Pair<String, String>? = null
        // ShareEventFile returns an action, and the trailing call runs it, which hands the name
        // and bytes to the callback.
        ShareEventFile(event, { name, bytes -> shared = name to bytes.decodeToString() }, defaultMorgaCloudController())()
        // The file name is the title plus .ics, the body contains the SUMMARY, and there is no
        // VALARM.
        assertEquals("Teilen.ics", shared?.first)
        assertTrue(shared!!.second.contains("SUMMARY:Teilen"))
        assertFalse(shared!!.second.contains("VALARM"))
    }
}
