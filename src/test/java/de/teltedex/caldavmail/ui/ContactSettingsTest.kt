package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.DuplicateContactSync
import de.teltedex.caldavmail.domain.EncryptedCollectionStore
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Job 37 through the CONTACTS settings helpers. */
class ContactSettingsTest {
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    private fun repository(scope: String) = AddressBookRepository(scope, EncryptedCollectionStore(MemoryStorage(), "addressbooks-v1-$scope"))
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
        val refused = assertFailsWith<IllegalStateException> {
            saveCardDavBook(BookSelection(other, foreign), source, "Neu", cloud)
        }
        assertEquals("contacts.exchange_account_changed", refused.message)
        assertEquals("Fremd", other.books().single().name)
    }

    @Test
    fun aDuplicateOriginNamesTheBookThatHasIt() {
        val i18n = MorgaI18n(MorgaLanguage.GERMAN)
        assertEquals("Diese Herkunft ist schon mit „Privat“ verknüpft.", contactSyncError(DuplicateContactSync("Privat"), i18n))
    }
}
