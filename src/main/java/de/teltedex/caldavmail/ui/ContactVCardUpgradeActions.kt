/*
 * Carries out the steps of upgrading one address book's contacts to vCard 4: it rechecks the
 * request snapshot, writes a verified backup of the original cards, saves each converted card,
 * then refreshes the book and reads the server's copies back so each item can be classified.
 * Progress text, the save counter and the readback map are owned by the caller and changed here.
 * For a book with a source, flush must run before verify, or every item stays PENDING.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookGateway
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CardDavContact
import de.teltedex.caldavmail.domain.ContactUpgradeActions
import de.teltedex.caldavmail.domain.ContactUpgradeItem
import de.teltedex.caldavmail.domain.ContactUpgradePlan
import de.teltedex.caldavmail.domain.ContactUpgradeVerification
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.davDeviceContactOwner
import de.teltedex.caldavmail.domain.equivalentVCard4

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class ContactVCardUpgradeActions(
    private val request: ContactUpgradeRequest,
    private val gateway: AddressBookGateway,
    private val i18n: MorgaI18n,
    private val files: ExchangeFiles,
    private val progress: MutableState<String>,
    private val saved: Ref.IntRef,
    private val repository: AddressBookRepository,
    private val book: AddressBook,
    private val remoteReadbacks: MutableMap<String, CardDavContact>,
    private val prepared: ContactUpgradePlan,
) : ContactUpgradeActions {

    override suspend fun revalidate(items: List<ContactUpgradeItem>) {
        verifyUpgradeSnapshot(request, items, gateway)
    }

    override suspend fun backup(bytes: ByteArray): Boolean {
        progress.value = i18n.text("contacts.upgrade_backup")
        // The epoch-millis suffix gives each backup its own file name, and the caller gets
        // whatever writeVerified reports.
        return files.writeVerified(
            ExchangeFileType.VCARD,
            "MOrga-Originale-${currentMorgaEpochMillis()}.vcf",
            bytes,
        )
    }

    override suspend fun save(item: ContactUpgradeItem) {
        // The counter rises before the repository call, so a failed save is still counted; the
        // third call shows count "3".
        saved.element += 1
        progress.value = i18n.text("contacts.upgrade_saving", mapOf("count" to saved.element.toString()))
        // requireNotNull throws if the preview has no converted card. The original card is passed
        // along with the new one.
        repository.save(
            book,
            item.contact.id,
            requireNotNull(item.preview.converted),
            item.contact.card,
        )
    }

    override suspend fun flush() {
        progress.value = i18n.text("contacts.upgrade_readback")
        // A book with no source skips both refresh and readback, and verify then checks the local
        // card instead.
        val source = book.source ?: return
        try {
            // Without a DAV device owner the book is refreshed through the gateway, otherwise for
            // the user.
            val owner = repository.davDeviceContactOwner(book.id)
            if (owner == null) {
                repository.refresh(book, gateway)
            } else {
                repository.refreshForUser(book)
            }
        } finally {
            // Read the server state back even when the refresh failed.
            val reported = gateway.read(source)
            // At most four matching coroutines hold a permit at a time.
            val semaphore = Semaphore(4)
            val observed = coroutineScope {
                prepared.items.map { item ->
                    async {
                        semaphore.withPermit {
                            // The first reported contact with the same UID wins. Items with no
                            // match become null, are dropped, and get no readback entry.
                            reported.firstOrNull { contact ->
                                VCardDocument(contact.vcard).uid == item.contact.card.uid
                            }?.let { contact -> item.contact.id to contact }
                        }
                    }
                }.awaitAll().filterNotNull()
            }
            // putAll replaces any earlier readback for the same contact id.
            remoteReadbacks.putAll(observed)
        }
    }

    override suspend fun verify(item: ContactUpgradeItem): ContactUpgradeVerification {
        // Zero or duplicate matches both yield null, so the item stays PENDING.
        val local = repository.contacts(book.id).singleOrNull { contact ->
            contact.id == item.contact.id
        }
        if (local == null || local.conflict) return ContactUpgradeVerification.PENDING
        val expected = requireNotNull(item.preview.converted)
        if (book.source == null) {
            return if (equivalentVCard4(expected, local.card)) {
                ContactUpgradeVerification.LOCAL
            } else {
                ContactUpgradeVerification.PENDING
            }
        }
        val observed = remoteReadbacks[item.contact.id] ?: return ContactUpgradeVerification.PENDING
        val document = VCardDocument(observed.vcard)
        if (document.uid != item.contact.card.uid) return ContactUpgradeVerification.PENDING
        return when {
            // A server copy with exactly one VERSION of 3.0 counts as normalized before vCard 4
            // equivalence is checked.
            document.values("VERSION").singleOrNull() == "3.0" ->
                ContactUpgradeVerification.NORMALIZED_TO_V3
            equivalentVCard4(expected, document) -> ContactUpgradeVerification.SERVER
            else -> ContactUpgradeVerification.PENDING
        }
    }
}
