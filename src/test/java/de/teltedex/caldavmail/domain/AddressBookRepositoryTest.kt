/*
 * Tests AddressBookRepository against map-backed secret storage and an in-memory CardDAV
 * collection, so every write, conditional check and server-side change can be inspected directly.
 * Local books are checked for create, edit and delete. CardDAV books are checked for two-way
 * refresh and for conflicts that stay until one side is chosen. Further tests cover vCard file
 * import and export, deduplicated mail senders, guarded book deletion and vCard 3 to 4 upgrade
 * planning. The fake server rejects writes whose etag does not match, which makes the repository's
 * conditional requests visible. JUnit creates a new instance for each test, so each one starts
 * from an empty repository.
 */
package de.teltedex.caldavmail.domain

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class AddressBookRepositoryTest {
    /**
     * Map-backed storage; an unknown name reads as null and deleting an absent name does nothing.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /** A CardDAV collection in memory: href to card, with etags that change on every write. */
    private class MemoryCardDav : AddressBookGateway {
        /**
         * Insertion order is kept, so read returns cards in the order they were first written.
         */
        val cards = linkedMapOf<String, CardDavContact>()
        private var tag = 0
        /**
         * Discovery always reports exactly one book at the source URL.
         */
        override suspend fun discover(source: AddressBookSource) = listOf(CardDavBook(source.url, "Server", true, "4.0"))
        override suspend fun read(source: AddressBookSource) = cards.values.toList()
        override suspend fun readOriginal(source: AddressBookSource, href: String) = cards.getValue(href)
        override suspend fun put(source: AddressBookSource, href: String, etag: String, vcard: String): CardDavContact {
            // Relative hrefs are put under "/book/", so "ada.vcf" and "/book/ada.vcf" name the
            // same card.
            val path = if (href.startsWith("/")) href else "/book/$href"
            val current = cards[path]
            // An empty etag means create-only and fails if the card exists; any other etag must
            // equal the stored one, so a stale tag or a missing card fails as well.
            if (if (etag.isEmpty()) current != null else current?.etag != etag) throw CardDavPreconditionFailed()
            // The counter is incremented before use, so the first write gets the quoted tag "1"
            // and every later write a new one.
            return CardDavContact(path, "\"${++tag}\"", vcard).also { cards[path] = it }
        }
        override suspend fun delete(source: AddressBookSource, href: String, etag: String) {
            // The etag must match; a missing href has no stored etag, so deleting it always fails.
            if (cards[href]?.etag != etag) throw CardDavPreconditionFailed()
            cards.remove(href)
        }
        /**
         * Simulates another client: it skips the precondition but still changes the etag, so the
         * repository's last known tag goes stale.
         */
        fun serverEdit(href: String, vcard: String) { cards[href] = CardDavContact(href, "\"${++tag}\"", vcard) }
    }

    private val repository = AddressBookRepository("local", EncryptedCollectionStore(MemoryStorage(), "addressbooks-v1-local"))
    private val source = AddressBookSource("https://localhost:5232/user/book/", "user", "pass")

    /**
     * The default UID is derived from the name, so two cards built with the same name share a UID.
     */
    private fun card(name: String, email: String = "", uid: String = "urn:uuid:$name") =
        VCardDocument.create(name, email, uid = uid)

    @Test
    fun localBookKeepsCreatedEditedAndDeletedContacts() = runBlocking<Unit> {
        val book = repository.createMorgaBook("Privat")
        val id = repository.save(book, null, card("Ada Lovelace", "ada@example.org"))
        val saved = repository.contacts(book.id).single()
        // Passing the saved card as the base lets the repository check that nothing changed since
        // it was read.
        repository.save(book, id, saved.card.withDisplayName("Ada King"), saved.card)
        assertEquals("Ada King", repository.contacts(book.id).single().card.displayName)
        // An edit over a card that changed meanwhile is refused.
        assertFailsWith<ContactSourceConflictChanged> { repository.save(book, id, card("Other"), saved.card) }
        repository.delete(book, repository.contacts(book.id).single())
        assertTrue(repository.contacts(book.id).isEmpty())
    }

    @Test
    fun cardDavRefreshWritesLocalChangesAndReadsTheServers() = runBlocking<Unit> {
        val server = MemoryCardDav()
        // The card exists on the server before the book is connected, so only the first refresh
        // can bring it in.
        server.serverEdit("/book/grace.vcf", card("Grace Hopper").raw)
        val book = repository.connectCardDav("Server", source)
        repository.refresh(book, server)
        val grace = repository.contacts(book.id).single()
        assertEquals("Grace Hopper", grace.card.displayName)

        // A local creation and a local edit are both pushed to the server in the next refresh.
        repository.save(book, null, card("Alan Turing"))
        repository.save(book, grace.id, grace.card.withDisplayName("Grace B. Hopper"), grace.card)
        repository.refresh(book, server)
        assertEquals(setOf("Grace B. Hopper", "Alan Turing"), server.cards.values.map { VCardDocument(it.vcard).displayName }.toSet())

        // A local deletion and a server-side removal are settled in the same refresh, leaving both
        // sides empty.
        repository.delete(book, repository.contacts(book.id).first { it.card.displayName == "Alan Turing" })
        server.cards.remove("/book/grace.vcf")
        repository.refresh(book, server)
        assertTrue(server.cards.isEmpty())
        assertTrue(repository.contacts(book.id).isEmpty())
    }

    @Test
    fun aLocalEditMeetingAServerEditIsKeptAsAConflictUntilChosen() = runBlocking<Unit> {
        val server = MemoryCardDav()
        server.serverEdit("/book/ada.vcf", card("Ada").raw)
        val book = repository.connectCardDav("Server", source)
        repository.refresh(book, server)
        val ada = repository.contacts(book.id).single()
        // Both sides edit the same card between refreshes, which turns the second refresh into a
        // conflict.
        repository.save(book, ada.id, ada.card.withDisplayName("Ada (local)"), ada.card)
        server.serverEdit("/book/ada.vcf", card("Ada (server)").raw)
        repository.refresh(book, server)

        // Each conflict is paired with the id of its book.
        val (bookId, conflict) = repository.sourceConflicts().single()
        assertEquals(book.id, bookId)
        assertEquals("Ada (local)", conflict.local?.displayName)
        assertEquals("Ada (server)", conflict.remote?.let { VCardDocument(it.vcard).displayName })
        assertTrue(repository.contacts(book.id).single().conflict)

        // Keeping the local card writes it over the server's version on the next refresh.
        repository.resolveSourceConflict(book, conflict, useRemote = false)
        // Once resolved, the same conflict object is refused if it is used again.
        assertFailsWith<ContactSourceConflictChanged> { repository.resolveSourceConflict(book, conflict, useRemote = true) }
        repository.refresh(book, server)
        assertEquals("Ada (local)", VCardDocument(server.cards.getValue("/book/ada.vcf").vcard).displayName)
        assertTrue(repository.sourceConflicts().isEmpty())
    }

    @Test
    fun theServersVersionCanBeChosen() = runBlocking<Unit> {
        val server = MemoryCardDav()
        server.serverEdit("/book/ada.vcf", card("Ada").raw)
        val book = repository.connectCardDav("Server", source)
        repository.refresh(book, server)
        // A local deletion against a server edit yields a conflict with no local card.
        repository.delete(book, repository.contacts(book.id).single())
        server.serverEdit("/book/ada.vcf", card("Ada (server)").raw)
        repository.refresh(book, server)
        val conflict = repository.sourceConflicts().single().second
        assertNull(conflict.local)
        // Choosing the server's version brings the deleted contact back locally.
        repository.resolveSourceConflict(book, conflict, useRemote = true)
        assertEquals("Ada (server)", repository.contacts(book.id).single().card.displayName)
    }

    @Test
    fun vCardFileImportSkipsDuplicatesAndRenamesTakenUids() = runBlocking<Unit> {
        val book = repository.createMorgaBook("Import")
        // The first card has no UID; the next two share the UID "urn:uuid:1".
        val file = "BEGIN:VCARD\nVERSION:3.0\nFN:Ada\nN:;Ada;;;\nEND:VCARD\n\n" +
            encodeVCardCards(listOf(card("Bob", uid = "urn:uuid:1"), card("Carl", uid = "urn:uuid:1")))
        val cards = parseVCardFile(file)
        // A card without UID gets a stable one derived from its text.
        assertTrue(cards[0].uid.startsWith("urn:uuid:"))
        // The first import puts 3 in the first count and 1 in the third; importing the same cards
        // again moves all 3 to the second count, and the export still lists only three contacts.
        assertEquals(ContactImportResult(3, 0, 1), repository.importCardFile(book.id, cards))
        assertEquals(ContactImportResult(0, 3, 0), repository.importCardFile(book.id, cards))
        val exported = parseVCardFile(encodeVCardFile(repository.contacts(book.id)))
        assertEquals(listOf("Ada", "Bob", "Carl"), exported.map { it.displayName })
        // A card missing its END line is rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { parseVCardFile("BEGIN:VCARD\nVERSION:3.0\nFN:Cut\n") }
    }

    @Test
    fun aMailSenderIsAddedOnce() = runBlocking<Unit> {
        val book = repository.createMorgaBook("Mail")
        assertTrue(repository.addMailContact(book.id, "Grace", "Grace@Example.org"))
        // A blank name, different letter case and a trailing space still match the stored address,
        // so nothing is added and the first spelling is kept.
        assertFalse(repository.addMailContact(book.id, "", "grace@example.org "))
        assertEquals(listOf("Grace@Example.org"), repository.contacts(book.id).single().card.values("EMAIL"))
    }

    @Test
    fun deletingABookIsRefusedWhenItsContactsChanged() = runBlocking<Unit> {
        val book = repository.createMorgaBook("Team")
        repository.save(book, null, card("Ada"))
        // The id set must cover the book's current contacts: an empty set is refused while one
        // contact exists, and the full set lets the deletion go through.
        assertFalse(repository.deleteMorgaBook(book.id, emptySet()))
        assertTrue(repository.deleteMorgaBook(book.id, repository.contacts(book.id).map { it.id }.toSet()))
        assertTrue(repository.books().none { it.id == book.id })
    }

    @Test
    fun vCard3ContactsArePlannedForTheUpgradeTo4() {
        val old = VCardDocument.create("Ada", "ada@example.org", version = "3.0")
        // The 3.0 card needs a write with VERSION 4.0 in its preview, while the helper-built card
        // needs none.
        val plan = planContactVCardUpgrade(listOf(AddressBookContact("1", "b", old), AddressBookContact("2", "b", card("Bob"))))
        assertTrue(plan.canApply)
        assertEquals(listOf(true, false), plan.items.map { it.needsWrite })
        assertEquals("4.0", plan.items[0].preview.converted?.values("VERSION")?.single())
        // A single contact flagged as a conflict is enough to block the whole plan.
        assertFalse(planContactVCardUpgrade(listOf(AddressBookContact("1", "b", old, conflict = true))).canApply)
    }
}
