package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.ContactSourceKind
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactMoveSnapshot
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.containsTransferFields
import de.teltedex.caldavmail.domain.hasExternalAccount
import de.teltedex.caldavmail.domain.linkedDeviceFields
import de.teltedex.caldavmail.domain.migrateContactSource
import de.teltedex.caldavmail.domain.sourceContactKey
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
private fun LocalContactSourceSettings(
    device: DeviceAddressBook?,
    i18n: MorgaI18n,
    allBooks: List<BookSelection>,
    cloud: MorgaCloudController,
    files: ExchangeFiles,
    deviceContactSources: DeviceContactSources
) {
    val scope = rememberCoroutineScope()
    // Only books that accept contact imports are offered and tracked in assignments. Source
    // lookups still scan every book.
    val books = remember(allBooks) { allBooks.filter { it.book.supportsContactImport } }
    var error by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    var migration by remember { mutableStateOf<MigrationChoice?>(null) }
    var assignments by remember { mutableStateOf<Map<String, List<ContactSourceLink>>>(emptyMap()) }
    var sources by remember(deviceContactSources) { mutableStateOf(deviceContactSources) }
    fun choiceKey(choice: ContactSourceChoice): String =
        listOf("device", choice.source.key, choice.deviceKey).joinToString("|")
    fun perform(task: suspend () -> Unit) {
        busy = true
        error = ""
        status = ""
        scope.launch {
            try {
                task()
                // Assignments are reloaded only after a task succeeds. A failed task leaves them
                // as they were.
                assignments = books.associate { it.key to it.repository.contactSourceLinks() }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // The exception message is used as a translation key. A missing message leaves the
                // error empty.
                error = failure.message?.let { i18n.text(it) }.orEmpty()
            } finally {
                busy = false
            }
        }
    }
    suspend fun checkAccount(target: BookSelection) {
        cloud.checkAccount(target.repository.account)
    }
    suspend fun syncTarget(target: BookSelection) {
        checkAccount(target)
        cloud.synchronize(target.repository, target.book)
    }
    suspend fun verifyMigrationTarget(source: ContactSourceChoice, target: BookSelection) {
        if (source.direct == null && device == null) throw ContactSourceUnavailable()
        // The target must still be among the current books.
        check(allBooks.any { it.key == target.key }) { "contacts.migration_source_changed" }
        checkAccount(target)
    }
    suspend fun sourceAssignment(choice: ContactSourceChoice): SourceAssignment? {
        var found: SourceAssignment? = null
        allBooks.forEach { selection ->
            selection.repository.contactSourceLinks().forEach { link ->
                if (link.kind != ContactSourceKind.DEVICE || link.providerId != choice.source.key) {
                    return@forEach
                }
                val linkKey = listOf("device", link.sourceId, link.deviceKey).joinToString("|")
                val current = found
                if (current != null) {
                    // Several links may point at the same provider. Every later one must equal the
                    // first and match this choice's key, or the migration aborts.
                    if (linkKey != choiceKey(choice) || current.link != link) throw IllegalStateException(
                        "contacts.migration_source_changed"
                    )
                    return@forEach
                }
                found = SourceAssignment(selection, link)
            }
        }
        return found
    }
    fun migrate(choice: MigrationChoice) {
        perform {
            val (source, target, previous) = choice
            val direct = source.direct
            // Contacts stay at the source only when they come from the phone and belong to an external account.
            val removeLocally = !(direct == null && source.source.hasExternalAccount)
            val sameTarget = previous?.target?.key == target.key
            val label = source.source.label.ifBlank { i18n.text("contacts.phone_storage") }
            suspend fun backup(bytes: ByteArray): Boolean = files.write(
                ExchangeFileType.VCARD,
                label.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_") + ".vcf",
                bytes
            )
            suspend fun verify() {
                verifyMigrationTarget(source, target)
                previous?.target?.let { checkAccount(it) }
                check(sourceAssignment(source) == previous) { "contacts.migration_source_changed" }
            }
            // The assignment is checked again after the previous target synchronizes, because a
            // sync can change or remove the link that was read before it.
            verify()
            if (previous?.target?.book?.synchronized == true) syncTarget(previous.target)
            verify()
            val previousRepo = previous?.target?.repository
            val previousBook = previous?.target?.book
            val mappings = if (previous == null) {
                emptyMap()
            } else {
                previous.target.repository.contactSourceMappings(previous.link)
                    .filter { it.confirmed && it.included }
                    .associateBy { it.sourceContactKey }
            }
            val previousContacts = previous?.let {
                it.target.repository.contacts(it.target.book.id).associateBy { contact -> contact.id }
            } ?: emptyMap()
            val previousRecords = previous?.let {
                it.target.repository.transferRecords(it.target.book.id)
            } ?: emptyMap()
            fun linkedContact(sourceId: String): AddressBookContact? {
                val link = previous?.link ?: return null
                val mapping = mappings[sourceContactKey(link, sourceId)] ?: return null
                return previousContacts[mapping.contactId]?.takeIf { !it.conflict }
            }
            fun importCard(sourceId: String, card: VCardDocument): VCardDocument {
                val existing = linkedContact(sourceId)?.card ?: return card
                // A card already linked in the previous book is reused only if it holds every
                // transfer field of the new card. For a SIM source it is also reused when both
                // cards have the same non-null linked device fields. Otherwise the import stops as
                // incomplete.
                if (!existing.containsTransferFields(card) && (!source.source.isSim ||
                        existing.linkedDeviceFields(true) != card.linkedDeviceFields(true) ||
                        card.linkedDeviceFields(true) == null)
                ) {
                    throw IllegalStateException("contacts.migration_incomplete")
                }
                return existing
            }
            suspend fun detach() {
                if (!removeLocally || previous == null) return
                check(previous.target.repository.removeContactSourceLink(previous.link)) {
                    "contacts.migration_source_changed"
                }
                if (previous.target.book.synchronized) syncTarget(previous.target)
                check(previous.target.repository.contactSourceRemovalConfirmed(previous.link)) {
                    "contacts.migration_source_changed"
                }
            }
            suspend fun removePrevious(sourceIds: List<String>, remainingIds: List<String> = emptyList()): Int {
                // Nothing is removed when the target is unchanged, because those contacts are the
                // ones just migrated.
                if (sameTarget || previousRepo == null || previousBook == null) return 0
                // Several source ids can resolve to one contact, so each contact is counted once.
                val contacts = sourceIds.mapNotNull(::linkedContact).distinctBy { it.id }
                val remainingContactIds = remainingIds.mapNotNull { linkedContact(it)?.id }.toSet()
                // Contacts still needed or whose removal failed are counted as retained.
                val retained = contacts.count { contact ->
                    if (contact.id in remainingContactIds) {
                        true
                    } else {
                        val record = previousRecords[contact.id]
                        // A contact with no transfer record, or whose removal returns false,
                        // counts as retained.
                        if (record != null) !previousRepo.removeTransferred(previousBook, record) else true
                    }
                }
                // The sync runs after all removals so the server sees them in one pass.
                if (previousBook.synchronized) syncTarget(requireNotNull(previous).target)
                return retained
            }
            suspend fun synchronizeMigrationTarget() {
                checkAccount(target)
                // A book with a source is refreshed even if it is not synchronized. Only
                // synchronized books go on to a full sync.
                target.book.source?.let { target.repository.refresh(target.book) }
                if (!target.book.synchronized) return
                syncTarget(target)
            }
            val retained = if (direct == null) {
                val provider = device ?: throw ContactSourceUnavailable()
                suspend fun verifyDevice() {
                    verify()
                    // The device key must still be the one recorded with the choice, and the
                    // source must still be available.
                    if (provider.linkDeviceKey() != source.deviceKey ||
                        !provider.isLinkedSourceAvailable(source.source)
                    ) {
                        throw ContactSourceUnavailable()
                    }
                }
                verifyDevice()
                val entries = provider.linkedSourceContacts(source.source)
                if (removeLocally) {
                    // Write permission is needed only when contacts are removed from the phone.
                    check(provider.requestTransferWritePermission()) { "contacts.android_permission" }
                }
                val snapshots = entries.map { entry ->
                    if (removeLocally) {
                        // A null snapshot means the contact can no longer be moved.
                        provider.prepareContactMove(entry) ?: throw ContactSourceUnavailable()
                    } else {
                        DeviceContactMoveSnapshot(provider.linkedCard(entry))
                    }
                }
                migrateContactSource(
                    target.repository,
                    target.book,
                    snapshots.map { it.card },
                    { backup(it) },
                    {
                        verifyDevice()
                        // The entries are read again and must equal the list the snapshots came
                        // from, so contacts that changed on the phone in between are not moved.
                        check(provider.linkedSourceContacts(source.source) == entries) {
                            "contacts.migration_source_changed"
                        }
                    },
                    { synchronizeMigrationTarget() },
                    {
                        detach()
                        removePrevious(entries.map { it.lookupKey })
                    },
                    entries.zip(snapshots).map { (entry, snapshot) -> importCard(entry.lookupKey, snapshot.card) }
                )
            } else {
                checkAccount(direct)
                // A linked CardDAV source must have server sync and sync on sign-in turned off
                // before its contacts are moved.
                check(!direct.book.synchronized && !direct.book.syncOnSignIn) {
                    "contacts.linked_carddav_disable_server"
                }
                direct.repository.refresh(direct.book)
                val contacts = direct.repository.contacts(direct.book.id)
                // Contacts in conflict block the migration because their cards are not settled.
                check(contacts.none { it.conflict }) { "contacts.migration_source_changed" }
                migrateContactSource(
                    target.repository,
                    target.book,
                    contacts.map { it.card },
                    { backup(it) },
                    {
                        verify()
                        // The direct book is reread and must match the list being migrated, so
                        // edits made during the migration abort it.
                        check(direct.repository.contacts(direct.book.id) == contacts) {
                            "contacts.migration_source_changed"
                        }
                    },
                    { synchronizeMigrationTarget() },
                    {
                        detach()
                        removePrevious(contacts.map { it.id })
                    },
                    contacts.map { importCard(it.id, it.card) }
                )
            }
            migration = null
            // A null result sets no status message.
            if (retained != null) {
                status = if (retained == 0) {
                    i18n.text("contacts.migration_done")
                } else {
                    i18n.text("contacts.migration_retained", mapOf("count" to retained.toString()))
                }
            }
        }
    }
}
