/*
 * Checks where the contacts of a CardDAV-backed address book may be moved by assignContactSource.
 * A local repository holds a CardDAV book and a MOrga book, and the CardDAV link becomes a
 * ContactSourceChoice whose current book is that CardDAV book. Choosing the same book as target
 * fails with contacts.migration_target_changed. Choosing the other book stores a pending
 * MigrationChoice and leaves the origins state null.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.mutableStateOf
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.CardDavContactLinkSource
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.EncryptedCollectionStore
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Contact sources in the CONTACTS settings: where the contacts of a CardDAV-backed book may move. */
class ContactSourceMigrationTest {
    /**
     * In-memory SecureTextStorage, so the repository never touches disk; nothing in this class
     * reopens it.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    @Test
    fun aCardDavSourceMovesOnlyIntoAnotherWritableBook() = runBlocking<Unit> {
        val cloud = defaultMorgaCloudController()
        val local = AddressBookRepository("local", EncryptedCollectionStore(MemoryStorage(), "addressbooks-v1-local"))
        val server = local.connectCardDav("Server", AddressBookSource("https://localhost:5232/user/contactsrc2/", "user", "pass"))
        val kept = local.createMorgaBook("Kontakte")
        // Every book wrapped as a selection; this list is what assignContactSource receives as the
        // available books.
        val books = local.books().map { BookSelection(local, it) }
        val direct = books.single { it.book.id == server.id }
        val link = CardDavContactLinkSource(local, server)
        // Pairs the link's source and device key with the book it currently feeds, which is
        // direct.
        val choice = ContactSourceChoice(link.source, link.deviceKey, direct)
        // Both states start null; assignContactSource writes its outcome into them rather than
        // returning it.
        val migration = mutableStateOf<MigrationChoice?>(null)
        val origins = mutableStateOf<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>(null)

        // The book itself is no target for its own contacts.
        val refused = assertFailsWith<IllegalStateException> {
            assignContactSource(choice, direct, cloud, listOf(choice), books, null, migration, origins)
        }
        assertEquals("contacts.migration_target_changed", refused.message)
        // Another writable book is; a CardDAV source needs no origin, so the move waits for confirmation.
        val target = books.single { it.book.id == kept.id }
        assignContactSource(choice, target, cloud, listOf(choice), books, null, migration, origins)
        assertEquals(MigrationChoice(choice, target, null), migration.value)
        assertEquals(null, origins.value)
    }
}
