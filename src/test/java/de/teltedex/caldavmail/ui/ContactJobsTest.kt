/*
 * Tests the contact jobs that the reader, the contacts workspace and the upgrade dialog call,
 * mostly against a repository kept in memory. Each job is called directly with its Compose states,
 * and the test then checks what landed in the repository, the states or the preferences.
 * MemoryCardDav stands in for the server in the CardDAV and timed-sync tests, and BackupFiles
 * stands in for the file chooser during the upgrade's backup step. The two workspace UI tests
 * instead use the default repository and remove their book in a finally block.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookGateway
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.CardDavBook
import de.teltedex.caldavmail.domain.CardDavContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.ContactSourceConflictChanged
import de.teltedex.caldavmail.domain.ContactUpgradeVerification
import de.teltedex.caldavmail.domain.EncryptedCollectionStore
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.VCardContactField
import de.teltedex.caldavmail.domain.VCardContactFieldKind
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.cardDavScheduleKey
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.secureStorageKeyHash
import de.teltedex.caldavmail.domain.synchronizeAddressBookSources
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.executeContactVCardUpgrade
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Senders added to contacts, contacts edited and the vCard 4 upgrade through the reader's and the upgrade dialog's own steps. */
class ContactJobsTest {
    /**
     * Map-backed storage: a read of an unknown name gives null, and a delete of an absent name
     * does nothing.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /** The backup file chooser: [accept] false is the user cancelling it. */
    private class BackupFiles(val accept: Boolean) : ExchangeFiles {
        /**
         * Set only when writeVerified accepts, so it stays null after a cancelled backup.
         */
        var written: ByteArray? = null
        /**
         * Never offers a file, so nothing can be imported through this fake.
         */
        override suspend fun read(type: ExchangeFileType, maxBytes: Int): ByteArray? = null
        override suspend fun write(type: ExchangeFileType, name: String, bytes: ByteArray) = false
        /**
         * The upgrade treats the returned flag as whether the backup was kept; false is what makes
         * the first run in the local upgrade test report backupCancelled.
         */
        override suspend fun writeVerified(type: ExchangeFileType, name: String, bytes: ByteArray) =
            accept.also { if (it) written = bytes }
    }

    /** A CardDAV collection in memory that takes vCard 3.0 and 4.0; etags change on every write. */
    private class MemoryCardDav : AddressBookGateway {
        /**
         * Insertion-ordered, so read returns cards in the order they were first put.
         */
        val cards = linkedMapOf<String, CardDavContact>()
        /**
         * A single book at the source's own URL, announcing 3.0 with 3.0 and 4.0 supported, so an
         * upgrade to 4.0 is allowed.
         */
        override suspend fun discover(source: AddressBookSource) = listOf(CardDavBook(source.url, "Server", true, "3.0", listOf("3.0", "4.0")))
        override suspend fun read(source: AddressBookSource) = cards.values.toList()
        /**
         * The etag is the card count before this put plus the text length. A first 150-character
         * card gets "150"; rewriting it as 152 characters while one card is stored gives "153".
         * The passed etag is not checked.
         */
        override suspend fun put(source: AddressBookSource, href: String, etag: String, vcard: String) =
            CardDavContact(href, "\"${cards.size + vcard.length}\"", vcard).also { cards[href] = it }
        /**
         * Removes by href alone; the etag argument is ignored.
         */
        override suspend fun delete(source: AddressBookSource, href: String, etag: String) { cards.remove(href) }
    }

    /**
     * JUnit Jupiter makes a new instance for each test method, so every test starts with an empty
     * repository of scope "local".
     */
    private val repository = AddressBookRepository("local", EncryptedCollectionStore(MemoryStorage(), "addressbooks-v1-local"))

    @Test
    fun aMailSenderIsAddedFromTheReader() = runBlocking<Unit> {
        val book = repository.createMorgaBook("Kontakte")
        // single() also asserts that the three empty header arguments add no further sender.
        val sender = desktopReaderSenders("Erika Muster <erika@example.org>", "", "", "").single()
        var saved: Boolean? = null
        // The error callback throws, so any error the job reports fails the test; the first
        // callback records the saved outcome.
        addReaderContact(null, null, sender, BookSelection(repository, book), "", "", "", { saved = it }, { error(it) }, {})
        assertEquals(true, saved)
        val card = repository.contacts(book.id).single().card
        // The name comes from the part before the angle brackets, and the address from inside
        // them.
        assertEquals("Erika Muster", card.displayName)
        assertEquals(listOf("erika@example.org"), card.values("EMAIL"))
    }

    @Test
    fun vCard3ContactsAreUpgradedAfterTheBackupAndACancelledBackupChangesNothing() = runBlocking<Unit> {
        val book = repository.createMorgaBook("Alt")
        // Stored as 3.0, so the planner has a card to upgrade.
        repository.save(book, null, VCardDocument.create("Ada", "ada@example.org", version = "3.0"))
        val request = ContactUpgradeRequest(BookSelection(repository, book))

        // Builds a fresh plan from the current contacts on each call, so the second run plans
        // again from the still unchanged 3.0 card.
        suspend fun upgrade(files: BackupFiles) = prepareContactUpgrade(repository.contacts(book.id)).let { plan ->
            executeContactVCardUpgrade(
                plan,
                ContactVCardUpgradeActions(
                    request, defaultAddressBookGateway(), MorgaI18n(MorgaLanguage.GERMAN), files, mutableStateOf(""),
                    Ref.IntRef(), repository, book, mutableMapOf(), plan,
                ),
            )
        }
        // With the chooser cancelled, the upgrade stops, and the next line shows the card was left
        // at 3.0.
        assertTrue(upgrade(BackupFiles(accept = false)).backupCancelled)
        assertEquals("3.0", repository.contacts(book.id).single().card.values("VERSION").single())

        val files = BackupFiles(accept = true)
        val result = upgrade(files)
        val contact: AddressBookContact = repository.contacts(book.id).single()
        // A local book's result maps each upgraded contact id to LOCAL.
        assertEquals(mapOf(contact.id to ContactUpgradeVerification.LOCAL), result.verified)
        assertEquals("4.0", contact.card.values("VERSION").single())
        // The backup holds the original vCard 3.0 card.
        assertTrue(files.written!!.decodeToString().contains("VERSION:3.0"))
    }

    @Test
    fun aCardDavBookIsUpgradedOnTheServerAndAStalePlanIsRefused() = runBlocking<Unit> {
        val server = MemoryCardDav()
        // The fake ignores the source, so an empty one is enough to seed the server.
        server.put(AddressBookSource("", "", ""), "ada.vcf", "", VCardDocument.create("Ada", "ada@example.org", version = "3.0").raw)
        val book = repository.connectCardDav("Server", AddressBookSource("https://localhost:5232/user/book/", "user", "pass"))
        // Pulls the server's 3.0 card into the connected book before the plan is made.
        repository.refresh(book, server)
        val request = ContactUpgradeRequest(BookSelection(repository, book))
        val plan = prepareContactUpgrade(repository.contacts(book.id))
        // These actions and the plan are reused for both runs below.
        val actions = ContactVCardUpgradeActions(
            request, server, MorgaI18n(MorgaLanguage.GERMAN), BackupFiles(accept = true), mutableStateOf(""),
            Ref.IntRef(), repository, book, mutableMapOf(), plan,
        )
        // A server card that changed after the plan was made stops the upgrade before any write.
        val original = server.cards.getValue("ada.vcf")
        // The copy keeps href and etag, so the refusal can only come from the changed card text.
        server.cards["ada.vcf"] = original.copy(vcard = original.vcard.replace("ada@", "ada.neu@"))
        // The exception carries the message key itself, not the translated text.
        assertEquals("contacts.upgrade_changed", assertFailsWith<IllegalStateException> { executeContactVCardUpgrade(plan, actions) }.message)
        // Restoring the original card lets the same plan go through.
        server.cards["ada.vcf"] = original

        val result = executeContactVCardUpgrade(plan, actions)
        // One contact, verified against the server's copy.
        assertEquals(listOf(ContactUpgradeVerification.SERVER), result.verified.values.toList())
        // Read back from the fake's map, so this checks what the upgrade wrote to the server.
        assertEquals("4.0", VCardDocument(server.cards.getValue("ada.vcf").vcard).values("VERSION").single())
    }

    /** The contacts section opens on the book viewed last. */
    @Test
    fun theViewedBookIsStored() = runBlocking<Unit> {
        val preferences = de.teltedex.caldavmail.domain.EncryptedPreferencesStore(MemoryStorage())
        val selected = mutableStateOf<BookSelection?>(BookSelection(repository, repository.createMorgaBook("Arbeit")))
        val view = mutableStateOf("")
        // The action is built and then invoked at once.
        SaveViewedBookAction(preferences, view, mutableStateOf(false), selected)()
        assertEquals(selected.value!!.key, preferences.loadUiValue(ViewedBookPreference))
        // Together with the line above, this shows the view state ends up holding the same value
        // that was stored as the viewed book.
        assertEquals(view.value, preferences.loadUiValue(ViewedBookPreference))
    }

    /** The workspace deletes a book; one that changed since the question is asked for again with its contacts. */
    @Test
    fun aBookIsDeletedAndAChangedOneIsAskedForAgain() = runBlocking<Unit> {
        val book = repository.createMorgaBook("Alt")
        val deleting = mutableStateOf<AddressBookDeletion?>(null)
        val error = mutableStateOf("")
        val i18n = MorgaI18n(MorgaLanguage.GERMAN)
        // Reads deleting.value at each call, so the second call works from the snapshot that the
        // refused first call left behind.
        suspend fun delete() = deleteAddressBook(repository, defaultMorgaCloudController(), book, deleting.value!!, null, i18n, deleting, error)
        // Takes the snapshot of the book and its contacts that the question is based on.
        prepareBookDeletion(BookSelection(repository, book), deleting)
        // Added after the snapshot, so the book no longer matches it.
        repository.saveContact(book, null, VCardDocument.create("Neu", "neu@example.org"))
        delete()
        // The refused delete replaced the snapshot with one that includes the new contact.
        assertEquals(1, deleting.value!!.contacts.size)
        assertEquals(i18n.text("contacts.delete_book_changed"), error.value)
        // The book is unchanged since the refreshed snapshot, so this delete goes through and
        // clears the question.
        delete()
        assertEquals(null, deleting.value)
        assertTrue(repository.books().none { it.id == book.id })
    }

    /** The editor's save; a new contact reselects its book, a stale edit keeps the editor open. */
    @Test
    fun aSavedContactClosesTheEditorAndAStaleEditIsRefused() = runBlocking<Unit> {
        val preferences = de.teltedex.caldavmail.domain.EncryptedPreferencesStore(MemoryStorage())
        val selection = BookSelection(repository, repository.createMorgaBook("Privat"))
        val editor = mutableStateOf(true)
        val selected = mutableStateOf<BookSelection?>(null)
        val contacts = mutableStateOf(emptyList<AddressBookContact>())
        val view = mutableStateOf("")
        // Only editor, selected, contacts, preferences and view are checked below; the other
        // states are placeholders the job needs.
        suspend fun save(id: String?, card: VCardDocument, previous: VCardDocument?) = saveEditedContact(
            selection, id, card, previous, defaultMorgaCloudController(), editor, mutableStateOf(false), mutableIntStateOf(0),
            selected, contacts, mutableStateOf(null), mutableStateOf(emptyList()), mutableStateOf(null), mutableStateOf(emptyList()),
            preferences, view, mutableIntStateOf(0),
        )
        // A null id and a null previous card make this a new contact.
        save(null, VCardDocument.create("Ada", "ada@example.org"), null)
        assertEquals(false, editor.value)
        assertEquals(selection, selected.value)
        assertEquals(listOf("Ada"), contacts.value.map { it.card.displayName })
        // Saving a new contact also stores its book as the viewed book.
        assertEquals(selection.key, preferences.loadUiValue(ViewedBookPreference))

        val stored = contacts.value.single()
        editor.value = true
        assertFailsWith<ContactSourceConflictChanged> {
            // The previous card here differs from the stored one, having alt@ instead of ada@, so
            // the save is refused as a conflict.
            save(stored.id, stored.card.withDisplayName("Ada B."), VCardDocument.create("Ada", "alt@example.org"))
        }
        assertEquals(true, editor.value)
        // The stored contact keeps its old name, so nothing was written.
        assertEquals("Ada", repository.contacts(selection.book.id).single().card.displayName)
    }

    /**
     * A CardDAV book's interval (set as the settings' CardDAV page sets it) paces the timed sync the
     * program starts: a card added on the server comes in with the first pass and the next one after the interval.
     */
    @Test
    fun aCardAddedOnTheServerArrivesWithTheTimedSyncAfterTheInterval() = runBlocking<Unit> {
        val server = MemoryCardDav()
        server.put(AddressBookSource("", "", ""), "ada.vcf", "", VCardDocument.create("Ada", "ada@example.org").raw)
        // The nanoTime suffix makes the book's URL different on each run.
        val connected = repository.connectCardDav("Timer", AddressBookSource("https://localhost:5232/user/timer-${System.nanoTime()}/", "user", "pass"))
        setCardDavInterval(BookSelection(repository, connected), 5, defaultMorgaCloudController())
        val book = repository.books().single { it.id == connected.id }
        assertEquals(5, book.source!!.syncIntervalMinutes)
        // scheduled = true lets the recorded last pass and the interval decide whether this book
        // is fetched.
        suspend fun timedPass() = synchronizeAddressBookSources(repository, null, null, defaultMorgaCloudController(), gateway = server, scheduled = true)
        suspend fun names() = repository.contacts(book.id).map { it.card.displayName }

        // The first timed pass fetches at once and brings in Ada.
        timedPass()
        assertEquals(listOf("Ada"), names())
        server.put(AddressBookSource("", "", ""), "bob.vcf", "", VCardDocument.create("Bob", "bob@example.org").raw)
        // Straight after the first pass the interval has not run out, so Bob is not fetched yet.
        timedPass()
        assertEquals(listOf("Ada"), names())
        // Five minutes on: the last pass is recorded as having started then.
        val key = cardDavScheduleKey(repository.scope, book)
        // The record lives in the default preferences store, not the test's repository storage;
        // its first field is a start time 300000 ms (5 × 60000) in the past.
        defaultPreferencesStore().saveUiValue(
            "dav-sync-${secureStorageKeyHash(key)}",
            CollectionFields.encode((System.currentTimeMillis() - 5 * 60_000L).toString(), "", "", "1"),
        )
        // Five minutes have now passed since the recorded start, so this pass fetches again.
        timedPass()
        assertEquals(listOf("Ada", "Bob"), names())
    }

    /** Choosing "last name, first name" files the list under the last names' letters. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theListRegroupsWhenTheNameOrderChanges() = runComposeUiTest {
        val lastFirst = mutableStateOf(false)
        setContent {
            // Reading the state inside the content makes the list recompose when the order flag
            // changes.
            val order = lastFirst.value
            // The second lambda gives the shown name; the list files each name under the first
            // letter of that text.
            AlphabeticalContactList(listOf("Erika Muster"), { if (order) "Muster, Erika" else it }, { it }, Modifier) { Text(it) }
        }
        // "Erika Muster" gives the letter E.
        onNodeWithText("E").assertExists()
        lastFirst.value = true
        // After the switch, "Muster, Erika" gives M.
        onNodeWithText("M").assertExists()
    }

    /** A call the system cannot place (no desktop here) is reported in the workspace; the program goes on. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aCallThatCannotBePlacedIsReportedInTheWorkspace() {
        // The default repository, because the workspace opens that one, not the in-memory field.
        val books = defaultAddressBookRepository()
        val book = runBlocking { books.createMorgaBook("Telefonbuch").also { books.save(it, null, VCardDocument.create("Rita Ruf", phone = "+49 30 123")) } }
        try {
            runComposeUiTest {
                setContent { ContactsWorkspace({}) }
                // The workspace loads its books asynchronously, so the test waits for the book to
                // appear before clicking.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Telefonbuch")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Telefonbuch").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Rita Ruf")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Rita Ruf").performClick()
                // "Anrufen" is the German call button's content description.
                onNodeWithContentDescription("Anrufen").performClick()
                // Without a desktop, placing the call raises a HeadlessException, and its name
                // shows up in the workspace text.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("HeadlessException", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            }
        } finally {
            // Removes the book and all its contacts from the default repository even when the UI
            // test fails.
            runBlocking { books.deleteMorgaBook(book.id, books.contacts(book.id).map { it.id }.toSet()) }
        }
    }

    /** The offset the time-zone editor shows as the example under a vCard 4.0 contact's field is one the card takes. */
    @Test
    fun theOffsetExampleOfAVCard4ContactIsTakenByTheCard() {
        // Takes the first run of a sign followed by digits and colons from the German hint text.
        val example = Regex("[+-][0-9:]+").find(MorgaI18n(MorgaLanguage.GERMAN).text("contacts.zone_offset_hint"))!!.value
        // Typed as a UTC offset, as the time-zone editor sets it.
        val zone = VCardContactField(VCardContactFieldKind.TZ, values = listOf(listOf(example)), editedTimeZoneValueType = "utc-offset")
        // The card must keep the example exactly as its only TZ value.
        assertEquals(listOf(example), VCardDocument.create("Erika Muster", listOf(zone), "4.0").values("TZ"))
    }

    /** A vCard 4.0 contact saved without given and family name gets them in the editor later. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aContactWithoutAStructuredNameIsEditedWithGivenAndFamilyName() {
        val books = defaultAddressBookRepository()
        // Created with only a display name, so the card has no given or family name.
        val book = runBlocking { books.createMorgaBook("Namenlos").also { books.save(it, null, VCardDocument.create("Rita Ruf")) } }
        try {
            runComposeUiTest {
                setContent { ContactsWorkspace({}) }
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Namenlos")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Namenlos").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Rita Ruf")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Rita Ruf").performClick()
                // "Bearbeiten" opens the editor; "Vorname" is its given-name field.
                onNodeWithText("Bearbeiten").performClick()
                onNodeWithText("Vorname").assertExists()
            }
        } finally {
            // Removes the test book from the default repository whatever the outcome of the UI
            // test.
            runBlocking { books.deleteMorgaBook(book.id, books.contacts(book.id).map { it.id }.toSet()) }
        }
    }
}
