/*
 * Tests renaming and removing CardDAV address books through the settings helpers, and the message
 * shown for a duplicate sync origin. Repositories sit on an in-memory SecureTextStorage, so a
 * second repository built over the same storage behaves like a restart. Each test also builds a
 * repository with the scope "someone-else" and expects the action on its book to fail with an
 * IllegalStateException. That book must then stay as it was.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.mutableStateOf
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.DuplicateContactSync
import de.teltedex.caldavmail.domain.EncryptedCollectionStore
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Address books and contacts through the CONTACTS settings helpers. */
class ContactSettingsTest {
    /**
     * A map-backed SecureTextStorage: reading an unknown name gives null and deleting one does
     * nothing, so a later repository can reopen exactly what an earlier one wrote.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /**
     * The scope goes into both the repository and the store name; passing an existing storage
     * reopens what an earlier repository of the same scope saved.
     */
    private fun repository(scope: String, storage: MemoryStorage = MemoryStorage()) =
        AddressBookRepository(scope, EncryptedCollectionStore(storage, "addressbooks-v1-$scope"))
    /**
     * Accepted and refused calls use the same source, so the only difference between them is the
     * repository's scope.
     */
    private val source = AddressBookSource("https://localhost:5232/user/contactsb-test/", "user", "pass")

    @Test
    fun aCardDavBookIsRenamedOnlyInItsOwnAccount() = runBlocking<Unit> {
        val cloud = defaultMorgaCloudController()
        val local = repository("local")
        val book = local.connectCardDav("Kontakte", source)
        saveCardDavBook(BookSelection(local, book), source, "Adressen", cloud)
        assertEquals("Adressen", local.books().single().name)
        assertEquals(source.url, local.books().single().source?.url)

        // A book of a MOrga account nobody is signed in to is not touched.
        val other = repository("someone-else")
        val foreign = other.connectCardDav("Fremd", source)
        // This refusal carries the bare key as its message, while the removal test below compares
        // against the German text; the book keeps the name Fremd.
        val refused = assertFailsWith<IllegalStateException> {
            saveCardDavBook(BookSelection(other, foreign), source, "Neu", cloud)
        }
        assertEquals("contacts.exchange_account_changed", refused.message)
        assertEquals("Fremd", other.books().single().name)
    }

    /** The CardDAV book page's Remove (no device bridge) drops the book and its local cards, also after a restart. */
    @Test
    fun aCardDavBookIsRemovedAndStaysRemoved() = runBlocking<Unit> {
        val i18n = MorgaI18n(MorgaLanguage.GERMAN)
        val storage = MemoryStorage()
        val local = repository("local", storage)
        val book = local.connectCardDav("Kontakte", source)
        local.save(book, null, VCardDocument.create("Ada", "ada@example.org"))
        // Runs CardDavRemoveAction with a fresh removal state seeded with the selection and
        // returns that state; success shows as the state being reset to null.
        suspend fun remove(selection: BookSelection) = mutableStateOf<BookSelection?>(selection).also { removing ->
            CardDavRemoveAction(
                selection, defaultMorgaCloudController(), defaultDavDeviceContainers(), null, defaultDavDeviceBindings(), i18n,
                mutableStateOf<Pair<Boolean, DavDeviceBinding?>>(true to null), mutableStateOf(DavDeviceStopAction.KEEP), removing,
            ).run()
        }
        assertNull(remove(BookSelection(local, book)).value)
        // A new repository over the same storage stands for a restart: the book and Ada's card
        // must be gone from storage, not only from memory.
        val restarted = repository("local", storage)
        assertTrue(restarted.books().isEmpty())
        assertTrue(restarted.contacts(book.id).isEmpty())

        // A book of a MOrga account nobody is signed in to stays.
        val other = repository("someone-else")
        val foreign = other.connectCardDav("Fremd", source)
        // Here the message equals the translated German text, so the remove action resolves the
        // key through i18n before it fails.
        val refused = assertFailsWith<IllegalStateException> { remove(BookSelection(other, foreign)) }
        assertEquals(i18n.text("contacts.exchange_account_changed"), refused.message)
        assertEquals(1, other.books().size)
    }

    @Test
    fun aDuplicateOriginNamesTheBookThatHasIt() {
        val i18n = MorgaI18n(MorgaLanguage.GERMAN)
        // The book name from DuplicateContactSync is placed inside the German „“ quotes of the
        // message.
        assertEquals("Diese Herkunft ist schon mit „Privat“ verknüpft.", contactSyncError(DuplicateContactSync("Privat"), i18n))
    }
}
