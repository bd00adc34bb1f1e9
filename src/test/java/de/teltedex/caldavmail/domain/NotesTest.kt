/*
 * Exercises the notes domain: a repository of notebooks, sections and pages, the codec that turns
 * documents into payloads, reminder and snooze rules, notes account settings, closing the notes
 * window, resolving sync conflicts, and the Compose notes workspace. Repositories are built over a
 * shared MemoryStorage, so a second repository on the same storage reads what the first one
 * flushed, as after a restart. Tree edits take the ids the caller last saw and are rejected when
 * those no longer match.
 */
package de.teltedex.caldavmail.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import de.teltedex.caldavmail.ui.AgendaNotes
import de.teltedex.caldavmail.ui.NoteReminderTarget
import de.teltedex.caldavmail.ui.NotesWindowClose
import de.teltedex.caldavmail.ui.notesReminderAccountSave
import de.teltedex.caldavmail.ui.taskCalendarEntries
import de.teltedex.caldavmail.ui.taskCalendarId
import kotlinx.coroutines.runBlocking

class NotesTest {
    /**
     * Keeps every stored text in a plain map shared by all repositories built on this instance;
     * reading an unknown name gives null.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /**
     * Builds the "local" repository with its image store and an encrypted collection store named
     * "notes-v1-local", all writing into the same storage.
     */
    private fun repository(storage: MemoryStorage) =
        NotesRepository("local", NotesImageStore(EncryptedCollectionStore(storage, "notes-v1-local"), storage))

    @Test
    fun pagesAreCreatedRenamedMovedReorderedAndDeletedAndSurviveARestart() = runBlocking<Unit> {
        val storage = MemoryStorage()
        val notes = repository(storage)
        notes.ensureStarterNotebook()
        // After ensureStarterNotebook, exactly one section exists, and it becomes the parent of
        // pages a and b.
        val first = notes.documents().single { it.type == NOTE_SECTION_TYPE }
        // createNotebook returns the new section; its parent is the new notebook, which later
        // serves as the root of a deleted subtree.
        val second = notes.createNotebook("Arbeit", "Projekte")
        val a = NoteDocument("a", NOTE_PAGE_TYPE, first.id, "A")
        val b = NoteDocument("b", NOTE_PAGE_TYPE, first.id, "B")
        notes.save(a)
        notes.save(b)
        // The stored title is trimmed, as the reopened check for "Einkauf" shows.
        notes.rename("a", "  Einkauf ")
        notes.reorderChildren(first.id, "a", "b", listOf("b", "a"))
        notes.move("b", first.id, second.id)
        // flush must report success before a fresh repository can read the edits back.
        assertTrue(notes.flush())

        val reopened = repository(storage).documents()
        assertEquals("Einkauf", reopened.single { it.id == "a" }.title)
        assertEquals(second.id, reopened.single { it.id == "b" }.parent)
        assertEquals(listOf("a", "b"), reopened.single { it.id == first.id }.childOrder)
        // Deletion names the notebook and every id it holds (section and page b), so the confirmed
        // set matches the current subtree and the call returns true.
        assertTrue(repository(storage).deleteSubtree(second.parent, setOf(second.parent, second.id, "b")))
        // Only page a, the first section and its notebook remain.
        assertEquals(setOf("a", first.id, first.parent), repository(storage).documents().map { it.id }.toSet())
    }

    @Test
    fun treeRulesRejectStaleOrWrongTargets() = runBlocking<Unit> {
        val notes = repository(MemoryStorage())
        val section = notes.createNotebook("Buch", "Bereich")
        notes.save(NoteDocument("p", NOTE_PAGE_TYPE, section.id, "Seite"))
        // A page only moves under a section, and only from where the caller saw it.
        assertFailsWith<IllegalStateException> { notes.move("p", section.id, section.parent) }
        val other = notes.createNotebook("Zwei", "Zweiter")
        // The caller claims the page sits under "elsewhere", but it is under the section, so the
        // move is refused as stale.
        assertFailsWith<IllegalArgumentException> { notes.move("p", "elsewhere", other.id) }
        // The reorder names a child id that is not under that parent, so it is refused.
        assertFailsWith<IllegalArgumentException> { notes.reorderChildren(section.parent, section.id, section.id + "x", listOf("x")) }
        // A subtree that changed since it was confirmed is kept.
        assertFalse(notes.deleteSubtree(section.id, setOf(section.id)))
        // A page whose parent id does not exist cannot be saved.
        assertFailsWith<IllegalArgumentException> { notes.save(NoteDocument("q", NOTE_PAGE_TYPE, "missing", "Waise")) }
    }

    @Test
    fun codecRoundTripsEveryLayoutAndRejectsBrokenPayloads() {
        val page = NoteDocument(
            "p", NOTE_PAGE_TYPE, "s", "Seite", reminder = 5,
            elements = listOf(NoteElement("e", "Milch", reminder = 7, isTask = true, dismissedReminder = 7)),
            task = NoteTask.OPEN, reminderAccount = "a@example.org", dismissedReminder = 5,
        )
        // Covers a page with elements and a reminder account, the same page with no elements, an
        // empty account and no dismissal, and a notebook with a child order.
        for (note in listOf(page, page.copy(elements = emptyList(), reminderAccount = "", dismissedReminder = 0), NoteDocument("b", NOTEBOOK_TYPE, "", "Buch", childOrder = listOf("s")))) {
            val payload = NotesCodec.encode(note)
            // decode returns the document with its baseline set to the payload it came from, so
            // the expected value carries that payload too.
            assertEquals(note.copy(baseline = payload), NotesCodec.decode(note.type, note.id, payload))
        }
        val plain = NotesCodec.encode(NoteDocument("p", NOTE_PAGE_TYPE, "s", "Seite"))
        // A payload is read only as the type it was written for.
        assertFailsWith<IllegalArgumentException> { NotesCodec.decode(NOTEBOOK_TYPE, "p", plain) }
        // Changing the "notes-v1" marker in the payload makes it unreadable.
        assertFailsWith<IllegalArgumentException> { NotesCodec.decode(NOTE_PAGE_TYPE, "p", plain.replace("notes-v1", "notes-v9")) }
        // A page may not carry a child order, so encoding it fails.
        assertFailsWith<IllegalArgumentException> { NotesCodec.encode(page.copy(childOrder = listOf("x"))) }
    }

    @Test
    fun remindersAreDueAtTheirTimeAndOpenTasksStayDueAfterDismissal() {
        val book = NoteDocument("b", NOTEBOOK_TYPE, "", "Buch")
        val section = NoteDocument("s", NOTE_SECTION_TYPE, "b", "Bereich")
        val page = NoteDocument("p", NOTE_PAGE_TYPE, "s", "Seite", reminder = 1_000)
        // At 999 ms the page's reminder at 1,000 is not yet due.
        assertEquals(emptySet(), notesDueIds(listOf(book, section, page), 999))
        // Once the page is due, its section and notebook count as due with it.
        assertEquals(setOf("p", "s", "b"), notesDueIds(listOf(book, section, page), 1_000))
        // The entry key holds the page id, no element id and the reminder stamp; the path joins
        // the notebook and section titles.
        assertEquals(listOf(NotesReminderEntry(NotesReminderKey("p", null, 1_000), "Seite", "Buch › Bereich")), notesReminderEntries(listOf(book, section, page)))

        val key = NotesReminderKey("p", null, 1_000)
        // On a plain page, turning the matching reminder off sets it to 0.
        assertEquals(0, page.withReminderOff(key)!!.reminder)
        // On an open task the reminder stays; only its stamp is recorded as dismissed, so the task
        // is still due at 1,000.
        val task = page.copy(task = NoteTask.OPEN).withReminderOff(key)!!
        assertEquals(1_000, task.dismissedReminder)
        assertFalse(task.hasActiveReminder)
        assertTrue(task.due(1_000))
        // A key whose stamp (2,000) differs from the reminder (1,000) is stale and changes
        // nothing.
        assertNull(page.withReminderOff(key.copy(stamp = 2_000)))
        // A finished task is never due, even long after its reminder.
        assertFalse(page.copy(task = NoteTask.DONE).due(5_000))
    }

    /** The reminder window shows the earliest due entry; a snooze moves it by its minutes, a dismissal drops it. */
    @Test
    fun snoozedRemindersComeBackAfterTheirMinutesAndDismissedOnesStayAway() {
        val a = NotesReminderEntry(NotesReminderKey("a", null, 1_000), "A", "")
        val b = NotesReminderEntry(NotesReminderKey("b", "e", 2_000), "B", "")
        val snooze = NotesReminderSnooze()
        // At 1,500 entry a (1,000) is due; the second value is the next time to look again, b's
        // 2,000.
        assertEquals(a to 2_000L, snooze.select(listOf(a, b), emptySet(), 1_500))
        // Five minutes from 1,500 puts a back at 1,500 + 5 × 60,000 = 301,500.
        snooze.postpone(a.key, 5, 1_500)
        // At 1,999 nothing is due and b at 2,000 is the next time.
        assertEquals(null to 2_000L, snooze.select(listOf(a, b), emptySet(), 1_999))
        // At 2,000 b shows, and the snoozed a at 301,500 is next.
        assertEquals(b to 301_500L, snooze.select(listOf(a, b), emptySet(), 2_000))
        // With b dismissed, a shows at 301,500 and nothing follows, so the next time is null.
        assertEquals(a to null, snooze.select(listOf(a, b), setOf(b.key), 301_500))
        // Five minutes is accepted above, but seven is refused.
        assertFailsWith<IllegalArgumentException> { snooze.postpone(a.key, 7, 0) }
    }

    /**
     * Only UI values are kept, in a map; load always returns default preferences and save discards
     * them.
     */
    private class MemoryPreferences : PreferencesStore {
        val values = mutableMapOf<String, String>()
        override suspend fun load() = MailPreferences()
        override suspend fun save(preferences: MailPreferences) = Unit
        override suspend fun loadUiValue(name: String) = values[name]
        override suspend fun saveUiValue(name: String, value: String) { values[name] = value }
    }

    /** From the page's menu: a dated task with its account is stored and stands in the calendar; "off" clears it. */
    @Test
    fun aPageReminderFromTheMenuBecomesADatedTaskAndOffClearsIt() = runBlocking<Unit> {
        val storage = MemoryStorage()
        val notes = repository(storage)
        val section = notes.createNotebook("Buch", "Bereich")
        notes.save(NoteDocument("p", NOTE_PAGE_TYPE, section.id, "Steuer"))
        // The page gets its reminder at 7,200,000 ms, is marked as a task and is tied to the
        // account.
        notes.save(NoteReminderTarget("p").applyReminder(notes.documents().single { it.id == "p" }, 7_200_000, true, "anna@example.org"))
        val preferences = MemoryPreferences()
        notesReminderAccountSave(preferences, notes, "anna@example.org", androidx.compose.runtime.mutableStateOf(null))
        // The account is stored under a key ending in the repository's scope, "local".
        assertEquals("anna@example.org", preferences.values["notes-reminder-account-local"])
        val stored = repository(storage).documents()
        assertEquals(listOf("p"), notesReminderEntries(stored).map { it.key.pageId })
        // The stored page turns into exactly one calendar task entry.
        val task = taskCalendarEntries(AgendaNotes("local", stored), "Notizen").single().event
        // The event's calendar comes from the account, its start is the reminder time and its
        // title is the page title.
        assertEquals(Triple(taskCalendarId("anna@example.org"), 7_200_000L, "Steuer"), Triple(task.calendarId, task.startEpochMillis, task.title))
        // A reminder of 0 with no task and an empty account switches it off.
        notes.save(NoteReminderTarget("p").applyReminder(stored.single { it.id == "p" }, 0, false, ""))
        val off = repository(storage).documents().single { it.id == "p" }
        // Off means no reminder time, no task state and no account.
        assertEquals(Triple(0L, null, ""), Triple(off.reminder, off.task, off.reminderAccount))
    }

    /** Notes account settings: an account taken out of the notes is kept out, whatever its spelling. */
    @Test
    fun accountsTakenOutOfTheNotesStayOutAfterReloading() = runBlocking<Unit> {
        val store = MemoryPreferences()
        // The account is taken out while written with spaces and capitals.
        store.saveNotesAccountAvailability(store.loadNotesAccountAvailability().withAvailable(" Work@Example.org ", false))
        val loaded = store.loadNotesAccountAvailability()
        // Filtering drops the lowercase key of the same account and keeps the other.
        assertEquals(setOf("home@example.org"), loaded.filterAccounts(mapOf("work@example.org" to 1, "home@example.org" to 2)).keys)
        // Putting it back in under yet another spelling makes the lowercase name available.
        assertTrue(loaded.withAvailable("WORK@example.org", true).isAvailable("work@example.org"))
        // A blank account name is refused.
        assertFailsWith<IllegalArgumentException> { loaded.withAvailable("  ", false) }
        // A malformed encoded availability value is refused when decoded.
        assertFailsWith<IllegalArgumentException> { NotesAccountAvailability.decode("3:abc") }
    }

    @Test
    fun closingTheWindowSavesTheOpenEditorFirstAndFailsWhenItCannot() = runBlocking<Unit> {
        val close = NotesWindowClose()
        var saved = 0
        close.saveOpenEditor = { saved++; true }
        // save runs the editor callback and reports its success.
        assertTrue(close.save())
        close.saveOpenEditor = { error("Speicher voll") }
        // A callback that throws makes save return false instead of propagating; the count stays 1
        // because the throwing callback never increments it.
        assertFalse(close.save())
        assertEquals(1, saved)
    }

    /** A page changed here and on the server; the user takes the server's version. */
    @Test
    fun aSyncConflictIsResolvedWithTheServerVersion() = runBlocking<Unit> {
        val storage = MemoryStorage()
        val store = EncryptedCollectionStore(storage, "notes-v1-local")
        val notes = NotesRepository("local", NotesImageStore(store, storage))
        val section = notes.createNotebook("Buch", "Bereich")
        val page = NoteDocument("p", NOTE_PAGE_TYPE, section.id, "Hier")
        notes.save(page)
        // The local page is flushed first, so the server copy below meets a stored local version.
        assertTrue(notes.flush())
        // The store receives a server copy at version 5 whose title differs, which leaves one
        // conflict in the workspace snapshot.
        store.receive(NOTE_PAGE_TYPE, "p", CollectionRemote(5, NotesCodec.encode(page.copy(title = "Server")), false))
        val record = notes.workspaceSnapshot().conflicts.single()
        val repo = androidx.compose.runtime.mutableStateOf<NotesRepository?>(notes)
        val documents = androidx.compose.runtime.mutableStateOf(notes.documents())
        // The conflict is resolved with the server's version while the page is open in the editor
        // state.
        de.teltedex.caldavmail.ui.resolveRecordForcedAfterAutosave(
            record, de.teltedex.caldavmail.ui.NotesClipboardSource(), de.teltedex.caldavmail.ui.MorgaI18n(MorgaLanguage.GERMAN), repo,
            androidx.compose.runtime.mutableStateOf(null), androidx.compose.runtime.mutableStateOf(false),
            androidx.compose.runtime.mutableStateOf(page), documents,
        )
        assertEquals("Server", notes.documents().single { it.id == "p" }.title)
        // Once resolved, the conflict no longer appears.
        assertTrue(notes.workspaceSnapshot().conflicts.isEmpty())
    }

    /** Signed in with Plus, the notes workspace shows the user's scope, the notes the reminder window reads. */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @Test
    fun withPlusTheWorkspaceShowsTheUsersNotes() = androidx.compose.ui.test.runComposeUiTest {
        val sessions = defaultMorgaCloudSessionStore()
        runBlocking {
            sessions.save(MorgaCloudSession("plus-user", "plus@example.org", "Plus", "device", "a", "r", Long.MAX_VALUE, Long.MAX_VALUE, "plus"))
            // The notebook is created in the repository of user id "plus-user", so "Plusbuch"
            // shows only if the workspace opens that user's notes.
            defaultNotesRepository("plus-user").createNotebook("Plusbuch", "Bereich")
        }
        try {
            setContent { de.teltedex.caldavmail.ui.NotesWorkspace(NotesWindowClose()) }
            // The workspace loads asynchronously, so the test waits up to five seconds for the
            // title to appear.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(androidx.compose.ui.test.hasText("Plusbuch")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // The session goes into the default session store, so it is cleared even when the wait
            // fails.
            runBlocking { sessions.clear() }
        }
    }
}
