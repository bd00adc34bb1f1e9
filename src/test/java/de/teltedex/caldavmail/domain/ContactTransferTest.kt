/*
 * Tests contact transfer and device-source linking on an address book repository over in-memory
 * encrypted storage. One test moves a contact between two books of the same repository. Another
 * merges a remote address with fewer parts into a linked card. The last follows a device source
 * link from claiming existing contacts through releasing them to importing, re-reading and
 * updating a source card. Books are made with createMorgaBook, and contacts are read back through
 * contacts(bookId) to check each outcome.
 */
package de.teltedex.caldavmail.domain

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ContactTransferTest {
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    private val repository = AddressBookRepository("local", EncryptedCollectionStore(MemoryStorage(), "addressbooks-v1-local"))

    @Test
    fun moveBetweenBooksCopiesThenRemovesTheOriginal() = runBlocking<Unit> {
        val from = repository.createMorgaBook("Privat")
        val to = repository.createMorgaBook("Arbeit")
        repository.save(from, null, VCardDocument.create("Ada Lovelace", "ada@example.org", uid = "urn:uuid:ada"))
        // The same repository serves as source and target; the true argument makes this a move, so
        // the contact is copied to Arbeit and then removed from Privat, and the result counts 1 in
        // its first field and 0 in the other two.
        val result = transferContacts(repository, from, repository, to, repository.contacts(from.id), true, {}) { _, _ -> }
        assertEquals(ContactTransferResult(1, 0, 0), result)
        assertTrue(repository.contacts(from.id).isEmpty())
        assertEquals("urn:uuid:ada", repository.contacts(to.id).single().card.uid)
    }

    @Test
    fun aRemoteAddressWithFewerPartsIsMergedIntoTheLinkedCard() {
        fun card(address: String) = VCardDocument(
            "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:urn:uuid:ada\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\n" +
                "ADR:$address\r\nEND:VCARD\r\n",
        )
        // The local address has an eighth part the device never shows; the remote edit ends after the city.
        val merged = card(";;Main St 1;Berlin;;10115;Germany;Hinterhaus").mergeLinkedAndroidFields(card(";;Main St 2;Berlin"))

        // Worked case: the local ADR has eight parts and the remote one has four. Street and city
        // come from the remote value, parts five to seven (postal code and country in the local
        // value) become empty, and the local eighth part Hinterhaus is kept.
        assertEquals(listOf(";;Main St 2;Berlin;;;;Hinterhaus"), merged?.values("ADR"))
    }

    @Test
    fun linkedSourceReservesImportsAndUpdates() = runBlocking<Unit> {
        val book = repository.createMorgaBook("Telefon")
        val link = repository.createContactSourceLink(book.id, "device-1", "source-1", "Telefon")
        // One device source feeds one book only.
        assertFailsWith<DuplicateContactSync> {
            // A second book that links the same device key and source key is refused with
            // DuplicateContactSync.
            repository.createContactSourceLink(repository.createMorgaBook("Andere").id, "device-1", "source-1", "Telefon")
        }
        repository.save(book, null, VCardDocument.create("Ada Lovelace", "ada@example.org", uid = "urn:uuid:ada"))
        // With false as the last argument, the single existing contact Ada yields exactly one
        // claim.
        val claim = repository.reserveLinkedContactCreations(link, repository.contacts(book.id), false).single()
        // A book that is not synchronized confirms its reservations at once; a contact is reserved once.
        assertEquals(setOf(claim.id), repository.confirmedLinkedContactCreations(link))
        assertTrue(repository.reserveLinkedContactCreations(link, repository.contacts(book.id), false).isEmpty())
        // Releasing the claim before any creation started leaves the link with no source mappings.
        repository.releaseUnstartedContactCreations(listOf(claim))
        assertTrue(repository.contactSourceMappings(link).isEmpty())
        // A new source card is imported, read again unchanged, then its change updates the book contact.
        val card = VCardDocument.create("Alan Turing", "alan@example.org", uid = "urn:uuid:alan")
        // Key for device contact lookup-1 under this link; each import call maps such keys to
        // cards.
        val key = link.sourceContactKey("lookup-1")
        assertEquals(mapOf(SourceContactImport.IMPORTED to 1), repository.importLinkedDeviceContacts(link, mapOf(key to card), false))
        // Importing the identical card under the same key again counts as UNCHANGED and not as a
        // second import.
        assertEquals(mapOf(SourceContactImport.UNCHANGED to 1), repository.importLinkedDeviceContacts(link, mapOf(key to card), false))
        val changed = VCardDocument.create("Alan Turing", "turing@example.org", uid = "urn:uuid:alan")
        assertEquals(mapOf(SourceContactImport.UPDATED to 1), repository.importLinkedDeviceContacts(link, mapOf(key to changed), false))
        // The changed email address now appears on a contact of the book.
        assertTrue(repository.contacts(book.id).any { "turing@example.org" in it.card.values("EMAIL") })
    }
}
