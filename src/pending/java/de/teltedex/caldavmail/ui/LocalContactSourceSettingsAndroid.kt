/*
 * Shows the phone's contact-source settings and moves contacts from Android storage into a chosen
 * address book. The public LocalContactSourceSettings fills its state through reload, which reads
 * the device sources and each book's links. It shows the account summaries and the assignment
 * expander, and sends link removals through writeDeviceContactSources followed by reload.
 * runMigration checks the origin, runs migrateContactsToSource away from the main thread and then
 * reloads. The private overload does the full move: perform wraps each task with busy, error and
 * status handling, and migrate re-verifies the assignment and accounts around every sync before
 * handing cards and callbacks to migrateContactSource.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalPhone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.R
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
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
import de.teltedex.caldavmail.domain.readDeviceContactSources
import de.teltedex.caldavmail.domain.sourceContactKey
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All state here uses remember rather than rememberSaveable, so busy, error and any pending choice
 * are lost when the activity is recreated. The LaunchedEffect below runs reload again whenever
 * device.id changes.
 */
@Composable
fun LocalContactSourceSettings(
    device: DeviceAddressBook,
    books: List<BookSelection>,
    plusEnabled: Boolean,
    origin: ContactCardDavOrigin?,
    openBuyPlus: () -> Unit,
    onMigrationFinished: () -> Unit
) {
    // Until the first reload finishes, sources holds a default DeviceContactSources and
    // assignments is empty.
    var sources by remember { mutableStateOf(DeviceContactSources()) }
    // Maps BookSelection.key to that book's configured links; onRemove builds one book's new list
    // from this map.
    var assignments by remember { mutableStateOf<Map<String, List<ContactSourceLink>>>(emptyMap()) }
    var choosing by remember { mutableStateOf<ContactSourceChoice?>(null) }
    var warning by remember { mutableStateOf(false) }
    var migrating by remember { mutableStateOf<ContactSourceChoice?>(null) }
    var migration by remember { mutableStateOf<MigrationChoice?>(null) }
    // Holds a choice together with its candidate origins. Both runMigration, when the origin is
    // rejected, and the local-storage button set it.
    var migrationOrigin by remember { mutableStateOf<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>(null) }
    var status by remember { mutableStateOf("") }
    var expandedCopyingContactsInfo by remember { mutableStateOf(false) }
    // Non-null while the button's origin lookup runs; it disables the button and shows its
    // spinner.
    var checkingOrigin by remember { mutableStateOf<LocalSourceOriginChoice?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // The per-book links are published before the device sources.
    suspend fun reload() {
        val current = readDeviceContactSources(device)
        // associate keeps the last entry when two books share a key, so books with the same key
        // end up under a single link list.
        assignments = books.associate { book ->
            book.key to book.repository.configuredContactSourceLinks(book.book.id)
        }
        sources = current
    }
    // Keyed on device.id: a new id cancels the running reload and starts another, while
    // recomposition with the same id does not reload.
    LaunchedEffect(device.id) { reload() }

    // A null origin counts as supported for every choice. Otherwise LOCAL always passes,
    // CARDDAV_EXISTING needs a discovered address book whose URL key equals origin.collectionKey,
    // CARDDAV_NEW needs at least one discovered collection base, and DAVX5 needs a DAVx5 base that
    // matches the collection key.
    fun MigrationChoice.originSupported(origin: ContactCardDavOrigin?): Boolean {
        val supportedOrigin = origin ?: return true
        return when (this) {
            MigrationChoice.LOCAL -> true
            MigrationChoice.CARDDAV_EXISTING ->
                discoverContactAddressBooks(supportedOrigin)
                    .any { book -> book.webUrl.comparableContactCollectionIdentityKey() == supportedOrigin.collectionKey }
            MigrationChoice.CARDDAV_NEW -> discoverContactCollectionBases(supportedOrigin).isNotEmpty()
            MigrationChoice.DAVX5 ->
                discoverDavx5ContactBaseUrls().any { base ->
                    base.davx5ContactCollectionKey(supportedOrigin.collectionKey)
                }
        }
    }

    // When originSupported fails, nothing is copied: migration is cleared and migrationOrigin
    // offers the same choice again, paired with the valid origins from every book's config.
    suspend fun runMigration(origin: ContactCardDavOrigin?, choice: MigrationChoice) {
        if (!choice.originSupported(origin)) {
            migration = null
            migrationOrigin = choice to validContactCardDavOrigins(books.map { it.repository.config })
            return
        }

        // Either every book maps to the same origin, or the map is empty when origin is null. For
        // example, two books and origin O give {id1 to O, id2 to O}.
        val originMap = books
            .mapNotNull { book -> origin?.let { book.book.id to it } }
            .toMap()
        busy = true
        error = ""
        try {
            // The copy runs on Dispatchers.Default, while the state writes before and after it
            // stay on the caller's coroutine context.
            withContext(Dispatchers.Default) {
                migrateContactsToSource(
                    repositories = books.map { it.repository to it.book.id },
                    target = choice.sourceLink(),
                    origin = origin,
                    originForSource = originMap
                )
            }
            // On success the dialog choice closes, the caller is notified, and reload refreshes
            // the shown sources and links.
            migration = null
            status = "Contacts copied to ${choice.title}. The local copies remain unchanged until you remove them from Android."
            onMigrationFinished()
            reload()
        } catch (e: Throwable) {
            // The exception may arrive wrapped, so its cause is checked before the exception
            // itself. The "Couldn't prepare" text is used only when the failure's original is the
            // very same object as origin (===). With no ContactMigrationException and a null
            // origin, null === null also selects that text.
            val failure = (e.cause as? ContactMigrationException)
                ?: (e as? ContactMigrationException)
            if (failure?.original === origin) {
                error = "Couldn't prepare ${choice.title}. The local contacts are unchanged. ${failure?.message ?: e.message.orEmpty()}"
            } else {
                error = e.message ?: "The contacts could not be copied."
            }
        } finally {
            // Clears busy on both the success path and the failure path.
            busy = false
        }
    }

    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            stringResource(R.string.handheld_local_contacts_explanation),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        LocalSourceAccountSummary(
            title = stringResource(R.string.local_contacts_account),
            account = sources.localAccount,
            empty = stringResource(R.string.no_local_contact_account)
        )
        if (sources.localAccount.assignableLegacyBooks.isNotEmpty()) {
            LocalSourceLegacyRemovalNotice()
        }
        LocalSourceAccountSummary(
            title = stringResource(R.string.dedicated_datacow_contacts_account),
            account = sources.datacowAccount,
            empty = stringResource(R.string.no_datacow_contact_account)
        )

        // savedAssignments is true exactly when the device reported at least one identity.
        ContactSourceAssignmentsExpander(
            books = books,
            devices = sources.aboutIdentities,
            assignments = assignments,
            plusEnabled = plusEnabled,
            savedAssignments = sources.aboutIdentities.isNotEmpty(),
            onOpenBuyPlus = openBuyPlus,
            onAdd = { book, _ -> choosing = ContactSourceChoice(book) },
            onRemove = { book, link ->
                val next = assignments
                    .getOrElse(book.key) { emptyList() }
                    .filterNot { contactSourceLinkEquals(it, link) }
                launchIo(error = { error = it }) {
                    // next is this book's current list minus every link that matches by
                    // contactSourceLinkEquals, so a link stored twice is dropped both times. busy
                    // turns on only once the launched block starts, and the finally resets it even
                    // if the write or reload throws.
                    busy = true
                    try {
                        // reload runs only after the write returns, so the expander shows what was
                        // stored.
                        writeDeviceContactSources(device, books, next)
                        reload()
                    } finally {
                        busy = false
                    }
                }
            },
            onApprovalWarning = {
                if (!busy) warning = true
            }
        )

        // Both the onClick guard and the enabled flag test checkingOrigin, so a second tap during
        // the lookup does nothing.
        ElevatedButton(
            onClick = {
                if (checkingOrigin == null) {
                    // Set before launching, so the spinner shows and the button disables at once.
                    checkingOrigin = LocalSourceOriginChoice.LOCAL
                    // The error path also resets checkingOrigin, so the button becomes usable
                    // again after a failed lookup.
                    launchIo(error = {
                        error = it
                        checkingOrigin = null
                    }) {
                        // Only the first valid origin across all book configs is used. It is null
                        // when none is valid, and it is passed as both the receiver and the
                        // argument of withShared.
                        val origin = validContactCardDavOrigins(books.map { it.repository.config }).firstOrNull()
                        checkingOrigin = null
                        // migration and migrationOrigin are set together, after checkingOrigin is
                        // cleared.
                        migration = MigrationChoice.LOCAL
                        migrationOrigin = MigrationChoice.LOCAL to origin.withShared(origin)
                    }
                }
            },
            enabled = checkingOrigin == null,
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(Icons.Default.LocalPhone, contentDescription = null)
                Text(stringResource(R.string.use_local_contact_storage))
                // The spinner appears only during the LOCAL origin lookup started by this button.
                if (checkingOrigin == LocalSourceOriginChoice.LOCAL) {
                    CircularProgressIndicator(modifier = Modifier.height(16.dp), strokeWidth = 2.dp)
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    stringResource(R.string.contact_copying_intro),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // This underlined text toggles expandedCopyingContactsInfo, which decides whether
                // the explanation below is drawn.
                Text(
                    stringResource(R.string.contact_copying_toggle),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier.clickable { expandedCopyingContactsInfo = !expandedCopyingContactsInfo }
                )
            }
            if (expandedCopyingContactsInfo) {
                Text(
                    stringResource(R.string.contact_copying_explanation),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // A DataCow provider shows one of two notices, chosen by usesAutoDetectedAccount.
        // Unavailable shows its own notice without the full-width modifier, and any other provider
        // shows nothing.
        when (val provider = NpLocalContacts.dataCowProvider(this)) {
            is NpLocalContactProvider.DataCow -> SetupIssue(
                if (provider.usesAutoDetectedAccount) {
                    "Local contacts are currently hidden from this directory while their policy is confirmed. Android will ask for confirmation when you approve workspace use."
                } else {
                    "Local contacts are currently hidden from this directory while the workspace permission is awaiting or denied aguisag approval. Confirm access to show them again."
                },
                modifier = Modifier.fillMaxWidth()
            )
            NpLocalContactProvider.Unavailable -> SetupIssue(
                "Local contacts could not be detected from this device. Contact sync remains unavailable until the phone confirms a supported provider."
            )
            else -> Unit
        }
    }
}

/**
 * Shows the empty text when account is null. Otherwise it shows the account name, contact count
 * and linked count in one formatted string, followed by the permission notice, which appears for
 * every non-null account.
 */
@Composable
private fun LocalSourceAccountSummary(
    title: String,
    account: LocalContactSourceAccount?,
    empty: String
) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shape = MaterialTheme.shapes.large,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            if (account == null) {
                Text(
                    empty,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                Text(
                    stringResource(
                        R.string.local_contact_source_status,
                        account.accountName,
                        account.contactCount,
                        account.linkedCount
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    stringResource(R.string.device_contact_permission_required),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Runs the full move of one contact source into a target book. busy, error and status use
 * rememberSaveable and survive recreation, while migration and assignments use plain remember.
 * sources restarts from deviceContactSources whenever that argument changes.
 */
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
    // Only books with supportsContactImport are refreshed into assignments, while
    // verifyMigrationTarget and sourceAssignment search allBooks.
    val books = remember(allBooks) { allBooks.filter { it.book.supportsContactImport } }
    var error by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    var migration by remember { mutableStateOf<MigrationChoice?>(null) }
    var assignments by remember { mutableStateOf<Map<String, List<ContactSourceLink>>>(emptyMap()) }
    var sources by remember(deviceContactSources) { mutableStateOf(deviceContactSources) }
    // For example, a source key of sim with device key d1 gives device|sim|d1. sourceAssignment
    // builds a key of the same shape from link.sourceId and link.deviceKey to compare against it.
    fun choiceKey(choice: ContactSourceChoice): String =
        listOf("device", choice.source.key, choice.deviceKey).joinToString("|")
    // Clears error and status and sets busy before launching, so a task that sets no status
    // finishes with an empty status.
    fun perform(task: suspend () -> Unit) {
        busy = true
        error = ""
        status = ""
        scope.launch {
            try {
                task()
                // Assignments are reread only after the task succeeds; after a failure they keep
                // their earlier value.
                assignments = books.associate { it.key to it.repository.contactSourceLinks() }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // Exception messages are treated as i18n keys, such as
                // contacts.migration_source_changed, and translated. A failure with no message
                // leaves error empty.
                error = failure.message?.let { i18n.text(it) }.orEmpty()
            } finally {
                busy = false
            }
        }
    }
    suspend fun checkAccount(target: BookSelection) {
        cloud.checkAccount(target.repository.account)
    }
    // Every sync is preceded by an account check.
    suspend fun syncTarget(target: BookSelection) {
        checkAccount(target)
        cloud.synchronize(target.repository, target.book)
    }
    // Fails when there is neither a direct CardDAV source nor a device provider, or when the
    // target's key is no longer in allBooks. Only then is the target account checked.
    suspend fun verifyMigrationTarget(source: ContactSourceChoice, target: BookSelection) {
        if (source.direct == null && device == null) throw ContactSourceUnavailable()
        check(allBooks.any { it.key == target.key }) { "contacts.migration_source_changed" }
        checkAccount(target)
    }
    // Returns the DEVICE link for the choice's provider across allBooks, or null when there is
    // none. The first match is kept. Any later match must carry the choice's key and equal the
    // kept link, otherwise it throws, so two differing assignments of the same provider abort the
    // migration. return@forEach moves on to the next link.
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
    // previous is the assignment captured when the choice was made. verify compares it with a
    // fresh sourceAssignment, so any change in between aborts with
    // contacts.migration_source_changed.
    fun migrate(choice: MigrationChoice) {
        perform {
            val (source, target, previous) = choice
            val direct = source.direct
            // Contacts stay at the source only when they come from the phone and belong to an external account.
            val removeLocally = !(direct == null && source.source.hasExternalAccount)
            // When previous already points at target, removePrevious deletes no old copies.
            val sameTarget = previous?.target?.key == target.key
            val label = source.source.label.ifBlank { i18n.text("contacts.phone_storage") }
            // The file name replaces every character other than letters, digits, space, dot,
            // underscore and hyphen; a label of Work/Home becomes Work_Home.vcf.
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
            // verify runs once before and once after syncing the previous target, because that
            // sync can change the links that sourceAssignment reads.
            verify()
            if (previous?.target?.book?.synchronized == true) syncTarget(previous.target)
            verify()
            val previousRepo = previous?.target?.repository
            val previousBook = previous?.target?.book
            // Only mappings that are both confirmed and included count. They are keyed by
            // sourceContactKey, so linkedContact can find a source id under the previous link.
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
            // Returns null when there is no previous link, no mapping for the id, no such contact,
            // or the contact is in conflict.
            fun linkedContact(sourceId: String): AddressBookContact? {
                val link = previous?.link ?: return null
                val mapping = mappings[sourceContactKey(link, sourceId)] ?: return null
                return previousContacts[mapping.contactId]?.takeIf { !it.conflict }
            }
            // Without a linked contact, the source card is imported unchanged. With one, the
            // existing card is imported instead, but only if it already contains the source card's
            // transfer fields, or, for a SIM source, its linked device fields equal the card's and
            // the card has some. Otherwise the move stops with contacts.migration_incomplete.
            fun importCard(sourceId: String, card: VCardDocument): VCardDocument {
                val existing = linkedContact(sourceId)?.card ?: return card
                if (!existing.containsTransferFields(card) && (!source.source.isSim ||
                        existing.linkedDeviceFields(true) != card.linkedDeviceFields(true) ||
                        card.linkedDeviceFields(true) == null)
                ) {
                    throw IllegalStateException("contacts.migration_incomplete")
                }
                return existing
            }
            // Does nothing when contacts stay at the source or there was no previous link.
            // Removing the old link, and then confirming its removal after any sync, must each
            // return true.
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
            // Returns how many old linked contacts were kept, and returns 0 without doing anything
            // when the target is unchanged or there is no previous book. Example: three linked
            // contacts, where one is in remainingIds, one's removeTransferred returns true and one
            // has no transfer record, give 2.
            suspend fun removePrevious(sourceIds: List<String>, remainingIds: List<String> = emptyList()): Int {
                if (sameTarget || previousRepo == null || previousBook == null) return 0
                val contacts = sourceIds.mapNotNull(::linkedContact).distinctBy { it.id }
                val remainingContactIds = remainingIds.mapNotNull { linkedContact(it)?.id }.toSet()
                // Contacts still needed or whose removal failed are counted as retained.
                val retained = contacts.count { contact ->
                    if (contact.id in remainingContactIds) {
                        true
                    } else {
                        val record = previousRecords[contact.id]
                        if (record != null) !previousRepo.removeTransferred(previousBook, record) else true
                    }
                }
                // The previous book is synced once after all removals, not once per contact.
                if (previousBook.synchronized) syncTarget(requireNotNull(previous).target)
                return retained
            }
            // A book with a source is refreshed before the synchronized check; an unsynchronized
            // book stops after that refresh.
            suspend fun synchronizeMigrationTarget() {
                checkAccount(target)
                target.book.source?.let { target.repository.refresh(target.book) }
                if (!target.book.synchronized) return
                syncTarget(target)
            }
            val retained = if (direct == null) {
                // The device path needs a provider. verifyDevice adds checks to verify that the
                // device key and the linked source still match the choice.
                val provider = device ?: throw ContactSourceUnavailable()
                suspend fun verifyDevice() {
                    verify()
                    if (provider.linkDeviceKey() != source.deviceKey ||
                        !provider.isLinkedSourceAvailable(source.source)
                    ) {
                        throw ContactSourceUnavailable()
                    }
                }
                verifyDevice()
                // entries is kept so that later reads can be compared against it.
                val entries = provider.linkedSourceContacts(source.source)
                // Write permission is requested only when the phone copies will be removed.
                if (removeLocally) {
                    check(provider.requestTransferWritePermission()) { "contacts.android_permission" }
                }
                // Moving needs a prepared move snapshot for each entry, and a null snapshot
                // aborts; copying only wraps the linked card.
                val snapshots = entries.map { entry ->
                    if (removeLocally) {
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
                        // Repeats verifyDevice and rereads the source's contacts. Any list that
                        // differs from entries aborts with contacts.migration_source_changed.
                        verifyDevice()
                        check(provider.linkedSourceContacts(source.source) == entries) {
                            "contacts.migration_source_changed"
                        }
                    },
                    { synchronizeMigrationTarget() },
                    {
                        detach()
                        // Device contacts are identified by lookupKey, both for the previous
                        // mappings and in importCard below.
                        removePrevious(entries.map { it.lookupKey })
                    },
                    entries.zip(snapshots).map { (entry, snapshot) -> importCard(entry.lookupKey, snapshot.card) }
                )
            } else {
                // A direct CardDAV source must have both server sync and sync on sign-in turned
                // off. It is refreshed once, and must have no conflicted contacts before its cards
                // are handed over.
                checkAccount(direct)
                check(!direct.book.synchronized && !direct.book.syncOnSignIn) {
                    "contacts.linked_carddav_disable_server"
                }
                direct.repository.refresh(direct.book)
                val contacts = direct.repository.contacts(direct.book.id)
                check(contacts.none { it.conflict }) { "contacts.migration_source_changed" }
                migrateContactSource(
                    target.repository,
                    target.book,
                    contacts.map { it.card },
                    { backup(it) },
                    {
                        verify()
                        // The recheck requires the direct book's contacts to still equal the list
                        // read above.
                        check(direct.repository.contacts(direct.book.id) == contacts) {
                            "contacts.migration_source_changed"
                        }
                    },
                    { synchronizeMigrationTarget() },
                    {
                        detach()
                        // Direct contacts use their contact id as the source id.
                        removePrevious(contacts.map { it.id })
                    },
                    contacts.map { importCard(it.id, it.card) }
                )
            }
            // migration is cleared only after migrateContactSource returns; a thrown failure
            // leaves the choice in place.
            migration = null
            // A null retained leaves status empty, as perform already cleared it. A count of 0
            // gives the done text, and any other count gives the retained text with that number.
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
