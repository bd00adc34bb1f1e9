/*
 * Builds the settings screen that links contact sources on the device to address books and moves a
 * source's contacts into a chosen book. The top composable keeps every dialog, busy flag, error
 * and status text as remembered MutableState and hands those state objects to helper functions,
 * which write them from coroutines. A source row opens a target dialog, which leads through
 * chooseLocalSourceTarget and an optional origin dialog to addLink. A migration row leads through
 * assignContactSource, an optional origin choice and a confirmation dialog to
 * migrateLocalSourceContacts. Before anything is written, that migration checks again, against
 * live repository data, that the target and the source assignment have not changed. Actions
 * started through perform run one at a time and end with reload, which refreshes the cached
 * sources and links.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.CardDavContactLinkSource
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceMapping
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.DeviceContactMoveSnapshot
import de.teltedex.caldavmail.domain.readDeviceContactSources
import de.teltedex.caldavmail.domain.migrateContactSource
import de.teltedex.caldavmail.domain.sourceContactKey
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DavMirrorKind
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.DuplicateContactSync
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.canPublishToAndroid
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.contactMirrors
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.hasExternalAccount
import de.teltedex.caldavmail.domain.hiddenDavMirrors
import de.teltedex.caldavmail.domain.hiddenTarget
import de.teltedex.caldavmail.domain.importContactSource
import de.teltedex.caldavmail.domain.vaultCardDavIdentity
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads of the state go through the delegated vars, while writes from helpers go through the
 * MutableState objects passed in, so both refer to the same remembered value. Links may only
 * target local books (those that canPublishToAndroid). Migration targets are drawn from allBooks
 * by migrationTargets.
 */
@Composable
internal fun LocalContactSourceSettings(
    allBooks: List<BookSelection>, cloud: MorgaCloudController, revision: Long,
    morgaAddressBooks: @Composable () -> Unit,
) {
    // Only these books are reloaded and offered in the link dialog, so links held by other books
    // are not shown in assignments.
    val local = allBooks.filter { it.book.canPublishToAndroid() }
    // Remembered without keys, so one device address book instance serves every recomposition; it
    // may be null, and then device-only actions fail with ContactSourceUnavailable.
    val device = remember { defaultDeviceAddressBook() }
    val exchange = rememberExchangeFiles()
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // Null until the first reload finishes; until then choices holds only the direct CardDAV
    // books.
    val deviceSourcesState = remember { mutableStateOf<DeviceContactSources?>(null) }
    var deviceSources by deviceSourcesState
    // Keyed by BookSelection.key and filled by reload; displayedAssignment reads it without
    // touching a repository.
    val assignmentsState = remember { mutableStateOf<Map<String, List<ContactSourceLink>>>(emptyMap()) }
    var assignments by assignmentsState
    // Non-null while the link-target dialog for that source is open.
    val choosingSourceState = remember { mutableStateOf<ContactSourceChoice?>(null) }
    var choosingSource by choosingSourceState
    val showWarningState = remember { mutableStateOf(false) }
    var showWarning by showWarningState
    // Non-null while the migration-target dialog for that source is open.
    val migrationSourceState = remember { mutableStateOf<ContactSourceChoice?>(null) }
    var migrationSource by migrationSourceState
    // Non-null while the final migration confirmation is shown; it is set by assignContactSource,
    // by the private migrateContactSource or by the continue button of the origin dialog.
    val migrationTypeState = remember { mutableStateOf<MigrationChoice?>(null) }
    var migrationType by migrationTypeState
    // The prepared migration together with the candidate CardDAV origins the user can pick from.
    val pendingMigrationOriginsState = remember { mutableStateOf<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>(null) }
    var pendingMigrationOrigins by pendingMigrationOriginsState
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    // Books without a source connection return null from the lambda and yield no choice, so every
    // direct choice carries a book with a source; assignContactSource relies on this in its
    // requireNotNull calls.
    val directChoices = allBooks.mapNotNull { selection ->
        selection.book.source ?: return@mapNotNull null
        val link = CardDavContactLinkSource(selection.repository, selection.book)
        ContactSourceChoice(link.source, link.deviceKey, selection)
    }
    // Sources reported by the device address book, followed by those backed directly by a CardDAV book.
    val choices = deviceSources?.let { current ->
        current.deviceKey?.let { key -> current.sources.map { ContactSourceChoice(it, key) } }
    }.orEmpty() + directChoices
    // Set by chooseLocalSourceTarget when an origin must be picked before linking.
    val checkingOriginsState = remember { mutableStateOf<LocalSourceOriginChoice?>(null) }
    var checkingOrigins by checkingOriginsState
    // Shared by every action; perform and the migration button both set it, and buttons read it to
    // disable themselves.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Keyed on local and revision, so a changed book list or a raised revision restarts the load;
    // cancellation is rethrown so a restarted effect ends quietly, and other failures become the
    // error text.
    LaunchedEffect(local, revision) {
        try {
            reload(device, local, assignmentsState, deviceSourcesState)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = contactSyncError(e, i18n)
        }
    }

    // The link section shows device sources only; SourcesSection filters out the direct CardDAV
    // books.
    SettingsDisclosure(
        "contacts.local_sources_heading",
        tr("contacts.local_source_assignments"),
    ) {
        SourcesSection(
            device, scope, local, i18n, choices,
            deviceSourcesState, busyState, errorState, statusState,
            assignmentsState, choosingSourceState,
        )
    }
    // Caller-supplied content placed between the two disclosures.
    morgaAddressBooks()
    // The migration section lists every choice, the direct CardDAV books included.
    SettingsDisclosure("contacts.migration") {
        DeviceSourcesSection(device, scope, local, i18n, choices, deviceSourcesState,
            busyState, errorState, statusState, assignmentsState, migrationSourceState)
    }
    // Status and error of both sections share one place below them.
    status?.let { Text(it) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    // The remove button is offered only when the cached assignments already link this source to a
    // book.
    choosingSource?.let { source ->
        val current = displayedAssignment(local, assignmentsState, source)
        ContactBookChoiceDialog(
            tr("contacts.local_source_target"),
            local, contactBookLabels(local, i18n), { choosingSource = null },
            current?.let { assignment ->
                @Composable {
                    RemoveAssignmentButton(
                        scope, device, local, i18n, allBooks, source, assignment, cloud,
                        choosingSourceState, busyState, errorState, statusState,
                        assignmentsState, deviceSourcesState,
                    )
                }
            },
        ) { target ->
            chooseLocalSourceTarget(
                current, source, choosingSourceState, device, cloud, directChoices,
                checkingOriginsState, allBooks, i18n, showWarningState, scope,
                busyState, errorState, statusState, local,
                assignmentsState, deviceSourcesState, target,
            )
        }
    }

    // Raised by addLink when the target book had exactly one link before the new one was created.
    if (showWarning) {
        AlertDialog(
            onDismissRequest = { showWarning = false },
            confirmButton = {
                TextButton(onClick = { showWarning = false }) { Text(tr("settings.ok")) }
            },
            title = { Text(tr("contacts.source_overlap_title")) },
            text = { Text(tr("contacts.source_overlap_warning")) },
        )
    }
    // The target list leaves out the source's own direct book and books with the same CardDAV
    // identity.
    migrationSource?.let { source ->
        val targets = migrationTargets(allBooks, source)
        ContactBookChoiceDialog(
            tr("contacts.migration_target"),
            targets, contactBookLabels(targets, i18n, true), { migrationSource = null },
        ) { target ->
            chooseMigrationTarget(
                migrationSourceState, source, cloud, directChoices, allBooks, device,
                migrationTypeState, pendingMigrationOriginsState, scope,
                busyState, errorState, statusState, i18n, local,
                assignmentsState, deviceSourcesState, target,
            )
        }
    }
    // The continue button skips picking an origin and goes straight to the confirmation with the
    // same prepared choice.
    pendingMigrationOrigins?.let { (type, origins) ->
        CardDavOriginDialog(
            type.source.source.label, origins, { pendingMigrationOrigins = null },
            {
                // Cleared first so the origin dialog and the confirmation are never shown
                // together.
                pendingMigrationOrigins = null
                migrationType = type
            },
            unknownLabel = "contacts.migration_origin_continue",
        ) { origin ->
            chooseMigrationOrigin(
                pendingMigrationOriginsState, type, cloud, allBooks, device,
                migrationTypeState, scope, busyState, errorState, statusState,
                i18n, local, assignmentsState, deviceSourcesState, origin,
            )
        }
    }
    // The third component is the assignment that assignContactSource read, and it is passed on as
    // previous. This button does not go through perform, so it manages busy, error and status
    // itself, and while busy the dialog can neither be dismissed nor cancelled.
    migrationType?.let { (source, target, origins) ->
        AlertDialog(onDismissRequest = { if (!busy) migrationType = null }, confirmButton = {
            Button(enabled = !busy, onClick = {
                busy = true; error = null; status = i18n.text("contacts.source_syncing")
                scope.launch {
                    // On success the status becomes the migration summary (null when no backup was
                    // written), the dialog closes and the state is reloaded. On failure the error
                    // stays inside the still open dialog and the status is cleared; busy is reset
                    // in both cases.
                    runCatching {
                        // The contact origins are synced with the cloud after the migration block
                        // has returned.
                        status = contactSyncSummary(withCloudContactChanges(cloud, target.repository) {
                            migrateLocalSourceContacts(device, exchange, source, origins, target, cloud, allBooks, i18n)
                        }, i18n)
                        // Closed only after success, so a failure stays visible in this dialog's
                        // text.
                        migrationType = null
                        reload(device, local, assignmentsState, deviceSourcesState)
                    }.onFailure { error = contactSyncError(it as Exception, i18n); status = null }.also { busy = false }
                }
            }) { Text(i18n.text(if (busy) "contacts.progress" else "contacts.migration_start")) }
        }, dismissButton = { TextButton(enabled = !busy, onClick = { migrationType = null }) {
            Text(tr("settings.cancel"))
        } }, title = {
            Text(tr("contacts.migration"))
        }, text = {
            Column {
                // The warning names the book the contacts will move into.
                Text(tr("contacts.migration_warning", "target" to target.book.name))
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
    }
    // Origin dialog for linking; its unknown/skip action passes null, so the source is linked
    // without recording an origin.
    checkingOrigins?.let { lookup ->
        CardDavOriginDialog(
            lookup.source.label, lookup.origins, { checkingOrigins = null },
            {
                // Null means no origin is assigned; addLink still runs.
                confirmLocalSourceOrigin(
                    lookup, checkingOriginsState, device, cloud, directChoices, allBooks, i18n,
                    showWarningState, scope, busyState, errorState, statusState,
                    local, assignmentsState, deviceSourcesState, null,
                )
            },
        ) { origin ->
            confirmLocalSourceOrigin(
                lookup, checkingOriginsState, device, cloud, directChoices, allBooks, i18n,
                showWarningState, scope, busyState, errorState, statusState,
                local, assignmentsState, deviceSourcesState, origin,
            )
        }
    }
}

// Helpers of the local contact source settings: run a settings action in a
// coroutine, check the cloud account and pick the source assignment for a
// chosen contact source.
private fun perform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    i18n: MorgaI18n,
    device: DeviceAddressBook?,
    books: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    sources: MutableState<DeviceContactSources?>,
    action: suspend () -> Unit
) {
    // A second action started while one is running is dropped silently instead of queued.
    if (busy.value) return
    // Busy is set, and error and status are cleared, before the launch, so the buttons disable on
    // the same frame.
    busy.value = true
    error.value = null
    status.value = null
    scope.launch {
        try {
            // Reload runs only after the action succeeded; a failure reaches the reload in the
            // catch branch instead.
            action()
            reload(device, books, assignments, sources)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: Exception) {
            // Messages of check and error calls in this file are translation keys, for example
            // check(...) { "contacts.login_needed" } gives an IllegalStateException whose message
            // is "contacts.login_needed", which is shown as its translation; any other message
            // falls back to contactSyncError.
            error.value = failed.message?.takeIf { key ->
                key.startsWith("contacts.")
            }?.let { key -> i18n.text(key) } ?: contactSyncError(failed, i18n)
            // Reload anyway; only a cancellation of the reload is passed on.
            runCatching { reload(device, books, assignments, sources) }
                .onFailure { reloadFailure ->
                    if (reloadFailure is CancellationException) {
                        throw reloadFailure
                    }
                }
        } finally {
            // In finally, so busy is reset on success, failure and cancellation alike.
            busy.value = false
        }
    }
}

/**
 * Reads the live link for the choice from the repositories, not the cached state, so callers can
 * compare it with an assignment read earlier and detect a change in between. The first repository
 * holding a link for the device key and source key wins. A link whose book no longer exists raises
 * ContactSourceUnavailable rather than returning null.
 */
private suspend fun List<BookSelection>.sourceAssignment(
    selected: ContactSourceChoice
): SourceAssignment? {
    // Several books can share one repository, so each repository is queried once.
    map { it.repository }.distinct().forEach { repository ->
        val linkInBook = repository.configuredContactSourcesForDevice(selected.deviceKey)
            .firstOrNull { it.sourceKey == selected.key }
            ?: return@forEach
        // The book is looked up in the repository that holds the link, by the link's bookId.
        val book = repository.books()
            .firstOrNull { it.id == linkInBook.bookId }
            ?: throw ContactSourceUnavailable()
        return SourceAssignment(BookSelection(repository, book), linkInBook)
    }
    // No repository links this source.
    return null
}

// Syncs the target book; requires a saved session for the book's account with an unlocked vault.
private suspend fun syncTarget(cloud: MorgaCloudController, target: BookSelection) {
    // The account check comes first. The saved session must then belong to the repository's scope
    // and have an unlocked vault, otherwise the check fails with a key that perform translates.
    cloud.checkAccount(target)
    check(
        cloud.loadSavedSession()?.let { session ->
            session.userId == target.repository.scope && cloud.isVaultUnlocked(session)
        } == true,
    ) { "contacts.login_needed" }
    // Only reached once the session matches the target's repository.
    cloud.synchronizeAddressBooks(target.repository)
}

// Removes the contact source link; synchronized books are synced before and after the removal.
internal suspend fun unlink(cloud: MorgaCloudController, assignment: SourceAssignment) {
    // For synchronized books the order is sync, remove, sync, confirm: the first sync brings in
    // current links, and the second lets the server side see the removal before
    // contactSourceRemovalConfirmed is asked.
    cloud.checkAccount(assignment.target)
    if (assignment.target.book.synchronized) syncTarget(cloud, assignment.target)
    // False from the removal means the link no longer matches, which is reported as a changed
    // source.
    check(assignment.target.repository.removeContactSourceLink(assignment.link)) {
        "contacts.migration_source_changed"
    }
    // Runs again after the removal so the confirmation below sees the synced state.
    if (assignment.target.book.synchronized) syncTarget(cloud, assignment.target)
    check(
        assignment.target.repository.contactSourceRemovalConfirmed(assignment.link),
    ) { "contacts.migration_source_changed" }
}

// Links the device contact source of [choice] to [target] and replaces the earlier assignment.
private suspend fun addLink(
    cloud: MorgaCloudController,
    allBooks: List<BookSelection>,
    i18n: MorgaI18n,
    warning: MutableState<Boolean>,
    choice: ContactSourceChoice,
    target: BookSelection,
    provider: DeviceAddressBook,
    bidirectional: Boolean = true,
    previous: SourceAssignment?,
) {
    // The live assignment must equal the one the dialog was opened with; otherwise another change
    // happened in between and nothing is written.
    val current = allBooks.sourceAssignment(choice)
    if (current != previous)
        error("contacts.migration_source_changed")
    // Choosing the book that is already linked is a no-op.
    if (previous?.target?.key == target.key) return
    val repository = target.repository
    // The earlier link is only carried over when the target stays in the same repository.
    val migratedLink =
        previous?.link?.takeIf { previous.target.repository === repository }
    // A link moving to another repository cannot be carried over, so the old one is removed first
    // through the full unlink sequence.
    if (previous != null && migratedLink == null) unlink(cloud, previous)
    // Counted before the new link exists; a count of 1 means the target will hold two sources
    // after this call.
    val configuredCount = repository.configuredContactSourceLinks(target.book.id).size
    // A blank source label is stored as the phone storage text; migratedLink passes the earlier
    // link along when the repository stays the same.
    val link = repository.createContactSourceLink(
        target.book.id,
        choice.deviceKey,
        choice.key,
        choice.source.label.ifBlank { i18n.text("contacts.phone_storage") },
        bidirectional,
        migratedLink,
    )

    // For example, one existing link plus the new one makes two sources feeding one book, so the
    // overlap dialog opens.
    if (configuredCount == 1) warning.value = true
    // The local scope always counts as the current account; any other scope only counts when the
    // saved session's user matches it.
    importContactSource(
        provider,
        choice.source,
        repository,
        link,
        isCurrentAccount = { repository.scope == "local" || cloud.loadSavedSession()?.userId == repository.scope },
        synchronizeReservations = {
            if (target.book.synchronized) cloud.syncContactOriginsIfUnlocked(repository)
        },
    )
    // Books that are not synchronized end here.
    if (!target.book.synchronized) return

    // Synchronized books push the origins once more after the import.
    cloud.syncContactOriginsIfUnlocked(repository)
}

// Writable books other than the collected mail addresses; when the source already has a
// direct book, that book and books with the same CardDAV identity are left out.
private fun migrationTargets(
    allBooks: List<BookSelection>,
    source: ContactSourceChoice,
): List<BookSelection> = allBooks.filter { target ->
    target.book.writable &&
        target.book.id != "collected-mail-addresses" &&
        source.direct?.let { direct ->
            direct.key == target.key ||
                direct.book.source?.let(AddressBookSource::vaultCardDavIdentity) ==
                target.book.source?.let(AddressBookSource::vaultCardDavIdentity)
        } != true
}

/**
 * Checks that the target is still allowed and that the source is not already synced into the same
 * CardDAV collection. Books without a connection, direct sources and sources without an external
 * account pass after the first check.
 */
internal suspend fun verifyMigrationTarget(
    allBooks: List<BookSelection>,
    cloud: MorgaCloudController,
    device: DeviceAddressBook?,
    source: ContactSourceChoice,
    target: BookSelection,
) {
    // Runs first, so an account problem is reported before any list comparison.
    cloud.checkAccount(target)
    // The target must still be one of the allowed migration targets.
    if (target !in migrationTargets(allBooks, source)) {
        // The target list is recomputed from allBooks, so a book that became read-only or changed
        // identity meanwhile fails here.
        error("contacts.migration_target_changed")
    }
    // A target without a connection has no collection to compare, so it is accepted.
    val connection = target.book.source ?: return
    if (source.direct != null || !source.source.hasExternalAccount) return
    // The target's collection in the normalized form that stored origins are compared in.
    val collection = cardDavCollectionIdentity(connection.url)
    // Search the repositories of all listed books, the default one and the signed-in
    // user's one for a CardDAV origin of this source pointing at the same collection.
    val repositories = (allBooks.map(BookSelection::repository) +
        listOfNotNull(
            defaultAddressBookRepository(),
            cloud.loadSavedSession()?.userId?.let(::defaultAddressBookRepository),
        )).distinct()
    // True when any searched repository already records an origin for this source pointing at the
    // target's collection.
    val duplicate = repositories.any { repository ->
        repository.contactCardDavOrigin(source.deviceKey, source.key)?.collection == collection
    }
    // Only the device mirror of this one source is examined, and only its first entry.
    val hidden = hiddenDavMirrors(DavMirrorKind.CONTACTS)
    // True when that mirror's hidden target resolves to the same collection as the target.
    val alreadyMirrored = device
        ?.contactMirrors(listOf(source.source), repositories, hidden)
        ?.firstOrNull()
        ?.hiddenTarget(hidden)
        ?.let { mirrorTarget -> cardDavCollectionIdentity(mirrorTarget.url) == collection } == true
    // Either case would sync the same contacts twice, so the target's name is reported.
    if (duplicate || alreadyMirrored) throw DuplicateContactSync(target.book.name)
}

// Returns the first book whose links include the given source, together with that link.
internal fun displayedAssignment(
    books: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    choice: ContactSourceChoice
): SourceAssignment? {
    // Books are scanned in list order, so the first book with a matching cached link is shown even
    // if a later book also links the source.
    for (target in books) {
        val link = (assignments.value[target.key] ?: emptyList())
            .firstOrNull { it.belongsTo(choice.deviceKey, choice.key) }
        if (link != null) {
            return SourceAssignment(target, link)
        }
    }
    return null
}

/**
 * Lists device sources only; each row shows the linked book name or a prompt and opens the target
 * dialog.
 */
@Composable
private fun ColumnScope.SourcesSection(
    device: DeviceAddressBook?,
    scope: CoroutineScope,
    books: List<BookSelection>,
    i18n: MorgaI18n,
    choices: List<ContactSourceChoice>,
    sourcesState: MutableState<DeviceContactSources?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    choosing: MutableState<ContactSourceChoice?>
) {
    // Also shown while the sources are still null, before the first load.
    if (device != null && sourcesState.value?.hasReadPermission != true) {
        // The permission request runs through perform, so the reload afterwards shows any newly
        // readable sources.
        TextButton(onClick = { perform(scope, busy, error, status, i18n, device, books, assignments, sourcesState, syncDeviceAction(device)) }, enabled = !busy.value) { Text(tr("contacts.skip_import")) }
    }
    // Indices count the filtered list, so a divider only separates rows that are shown.
    choices.filter { it.direct == null }.forEachIndexed { index, choice ->
        if (index > 0) SettingsItemDivider()
        // Read from the cached assignments, so the label follows the last reload.
        val assignment = displayedAssignment(books, assignments, choice)
        SettingsSourceActionRow({ SourceChoiceLabel(choice) }) { SourceActionButton(books, assignment, choice, busy, choosing) }
    }
}

@Composable
private fun ColumnScope.SourceChoiceLabel(choice: ContactSourceChoice) {
    // A blank label falls back to the phone storage text.
    Text(choice.source.label.ifBlank { tr("contacts.phone_storage") })
    // SIM sources get an extra note about the fields that are transferred.
    if (choice.source.isSim) Text(tr("contacts.transfer_sim_fields"), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun SourceActionButton(
    books: List<BookSelection>,
    assignment: SourceAssignment?,
    choice: ContactSourceChoice,
    busy: MutableState<Boolean>,
    choosing: MutableState<ContactSourceChoice?>
) {
    // Enabled when idle and there is either a book to link to or an assignment to remove.
    OutlinedButton(onClick = { choosing.value = choice }, enabled = !busy.value && (books.isNotEmpty() || assignment != null)) {
        // Shows the linked book's name, or the prompt when unlinked.
        Text(assignment?.target?.book?.name ?: tr("contacts.sync_with"))
    }
}

/**
 * Lists every choice, direct CardDAV books included; tapping a row opens the migration target
 * dialog.
 */
@Composable
private fun ColumnScope.DeviceSourcesSection(
    device: DeviceAddressBook?,
    scope: CoroutineScope,
    books: List<BookSelection>,
    i18n: MorgaI18n,
    choices: List<ContactSourceChoice>,
    sourcesState: MutableState<DeviceContactSources?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    migrating: MutableState<ContactSourceChoice?>
) {
    // Same permission button as in the link section, so either section can request access.
    if (device != null && sourcesState.value?.hasReadPermission != true) {
        TextButton(onClick = { perform(scope, busy, error, status, i18n, device, books, assignments, sourcesState, syncDeviceAction(device)) }, enabled = !busy.value) { Text(tr("contacts.skip_import")) }
    }
    // Unlike SourcesSection, no filter is applied, so dividers follow the full list.
    choices.forEachIndexed { index, choice ->
        if (index > 0) SettingsItemDivider()
        // Disabled while any action runs.
        TextButton(onClick = { migrating.value = choice }, enabled = !busy.value) {
            MigrateLabel(choice)
        }
    }
}

@Composable
private fun RowScope.MigrateLabel(choice: ContactSourceChoice) {
    // Same blank-label fallback as SourceChoiceLabel, without the SIM note.
    Text(choice.source.label.ifBlank { tr("contacts.phone_storage") })
}

/**
 * Prepares a migration. Either it opens the confirmation directly through migration, or it hands
 * the choice and the candidate origins to migrationOrigin for the user to pick first.
 */
internal suspend fun assignContactSource(
    source: ContactSourceChoice,
    target: BookSelection,
    cloud: MorgaCloudController,
    directChoices: List<ContactSourceChoice>,
    allBooks: List<BookSelection>,
    device: DeviceAddressBook?,
    migration: MutableState<MigrationChoice?>,
    migrationOrigin: MutableState<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>
) {
    // Fails early when the target is no longer allowed or would duplicate an existing sync.
    verifyMigrationTarget(allBooks, cloud, device, source, target)
    // The live assignment is stored in the choice and checked again by verify during the
    // migration.
    val resolved = allBooks.sourceAssignment(source)
    val choice = MigrationChoice(source, target, resolved)
    // Direct books and sources without an external account need no origin.
    if (source.direct != null || !source.source.hasExternalAccount) {
        migration.value = choice; return
    }
    // The cloud's origins repository is preferred; without one, the target's own repository holds
    // the origins.
    val targetRepository = cloud.contactOriginsRepository() ?: target.repository
    val assigned = targetRepository.contactCardDavOrigin(source.deviceKey, source.key)
    // An origin is already recorded for this source, so there is nothing to ask.
    if (assigned != null) {
        migration.value = choice; return
    }
    // Candidates are the repository's own origins plus one per direct CardDAV book, named after
    // that book.
    val targetOrigins = targetRepository.directCardDavOrigins() +
        directChoices.map { choiceForOrigin ->
            val direct = requireNotNull(choiceForOrigin.direct)
            val entryPoint = requireNotNull(direct.book.source)
            ContactCardDavOrigin(
                cardDavCollectionIdentity(entryPoint.url),
                direct.book.name,
            )
        }
    // distinctBy keeps the first entry per collection, so a repository origin wins over a direct
    // book with the same collection.
    migrationOrigin.value = choice to targetOrigins.distinctBy { it.collection }
}

/**
 * Records the picked origin collection for the source, syncs it, checks the target again and only
 * then opens the confirmation.
 */
private suspend fun migrateContactSource(
  choice: MigrationChoice,
  cloud: MorgaCloudController,
  collection: String,
  allBooks: List<BookSelection>,
  device: DeviceAddressBook?,
  migration: MutableState<MigrationChoice?>,
) {
  // Only the source and target are taken from the choice; the whole choice is reopened at the end.
  val (source, target) = choice
  // The account is checked before the origin is written.
  cloud.checkAccount(target)
  val repo = (cloud.contactOriginsRepository() ?: target.repository)
  // The label is stored as given, even when blank.
  repo.assignContactCardDavOrigin(source.deviceKey, source.key, source.source.label, collection)
  // Pushed to the cloud before the recheck reads it back.
  cloud.syncContactOriginsIfUnlocked(repo)
  // Ziel zuruecklesen und pruefen.
  verifyMigrationTarget(allBooks, cloud, device, source, target)
  // Reached only when the recheck passed; a failure leaves the dialog closed and the error shown
  // by perform.
  migration.value = choice
}

/**
 * Verification callback for a direct CardDAV source: the target and assignment must be unchanged,
 * and the source book must still exist with exactly the contacts read before the migration.
 */
private suspend fun checkMigrationSource(
    direct: BookSelection,
    contacts: List<AddressBookContact>,
    source: ContactSourceChoice,
    target: BookSelection,
    previous: SourceAssignment?,
    cloud: MorgaCloudController,
    allBooks: List<BookSelection>,
    device: DeviceAddressBook?,
) {
    // Same target and assignment checks as for device sources.
    verify(source, target, previous, allBooks, cloud, device)
    cloud.checkAccount(direct)
    // Compared by equality with the list read earlier, so any added, removed or edited contact
    // counts as a change.
    val current = direct.repository.contacts(direct.book.id)
    if (current != contacts || direct.book !in direct.repository.books()) {
        error("contacts.migration_source_changed")
    }
}

/**
 * Verification callback for device sources: verifyDevice, then the set of lookup keys must match
 * the entries read earlier.
 */
internal suspend fun verifyMigrationSource(
    provider: DeviceAddressBook,
    source: ContactSourceChoice,
    entries: List<DeviceAddressContact>,
    target: BookSelection,
    previous: SourceAssignment?,
    allBooks: List<BookSelection>,
    cloud: MorgaCloudController,
    device: DeviceAddressBook?
) {
    // Also checks that the device key and the source itself are still available.
    verifyDevice(provider, source, target, previous, allBooks, cloud, device)
    // Only the sets of lookup keys are compared, so order does not matter and a contact edited
    // under the same key passes this check.
    val current = entries.map { it.lookupKey }.toSet()
    // Read live from the provider at the time of the call.
    val sourceKeys = provider.linkedSourceContacts(source.source).map { it.lookupKey }.toSet()
    // The source's contacts must not have changed since the migration was prepared.
    if (sourceKeys != current) error("contacts.migration_source_changed")
}

/**
 * Liest die Zuordnung der Quelle erneut und trennt sie nur, wenn sie unveraendert ist.
 */
private suspend fun verifySourceAssignment(
  allBooks: List<BookSelection>,
  cloud: MorgaCloudController,
  assignment: SourceAssignment,
  choice: ContactSourceChoice,
) {
  // The message is a key, shown as its translation by perform.
  if (allBooks.sourceAssignment(choice) != assignment) {
    throw IllegalStateException("contacts.migration_source_changed")
  }
  // Runs only when the live assignment is unchanged.
  unlink(cloud, assignment)
}

/**
 * Cleanup callback for device sources. Returns how many contacts stay behind: device entries that
 * could not be removed plus what removePrevious reports. When contacts stay at the source it
 * detaches nothing and returns 0.
 */
private suspend fun countRemovedContacts(
    entries: List<DeviceAddressContact>,
    snapshots: List<DeviceContactMoveSnapshot>,
    removeLocally: Boolean,
    previous: SourceAssignment?,
    provider: DeviceAddressBook,
    sameTarget: Boolean,
    previousRepo: AddressBookRepository?,
    previousBook: AddressBook?,
    cloud: MorgaCloudController,
    mappings: Map<String, ContactSourceMapping>,
    previousContacts: Map<String, AddressBookContact>,
    previousRecords: Map<String, CollectionRecord>,
): Int {
    // The previous link is removed before any contact is deleted.
    detach(removeLocally, previous, cloud)
    // Lookup keys of the entries removed from the device; only these are also removed from the
    // previous book.
    val removedKeys = mutableListOf<String>()
    if (removeLocally) {
        // Entries and snapshots were built in the same order, so zip pairs each entry with its own
        // snapshot.
        entries.zip(snapshots).forEach { (entry, snapshot) ->
            val lookupKey = entry.lookupKey
            // Any failure other than cancellation counts as not removed, so one bad entry does not
            // stop the rest.
            val removed = try {
                provider.removeTransferredContact(entry, snapshot)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (removed) {
                removedKeys += lookupKey
            }
        }
    }
    // Nothing is removed when the contacts stay at the source.
    if (!removeLocally) return 0
    // For example, 5 entries with 4 removed gives 1 provider failure.
    val providerFailures = entries.size - removedKeys.size
    // Entries still on the device; removePrevious keeps their copies and counts them.
    val remainingKeys = entries.map { it.lookupKey }.filterNot { it in removedKeys }
    // The sum is what the summary reports as retained.
    return providerFailures + removePrevious(
        sameTarget,
        previousRepo,
        previousBook,
        previous,
        mappings,
        previousContacts,
        previousRecords,
        cloud,
        removedKeys,
        remainingKeys,
    )
}

/**
 * Cleanup callback for direct CardDAV sources: detach, drop the book's CardDAV connection, then
 * remove the copies the previous book holds.
 */
private suspend fun migrateRetained(
    direct: BookSelection,
    contacts: List<AddressBookContact>,
    removeLocally: Boolean,
    previous: SourceAssignment?,
    cloud: MorgaCloudController,
    sameTarget: Boolean,
    previousRepo: AddressBookRepository?,
    previousBook: AddressBook?,
    mappings: Map<String, ContactSourceMapping>,
    previousContacts: Map<String, AddressBookContact>,
    previousRecords: Map<String, CollectionRecord>
): Int {
    // Runs before the connection is removed.
    detach(removeLocally, previous, cloud)
    // False from the removal is reported as a changed source.
    check(direct.repository.removeCardDavConnection(direct.book, contacts)) { "contacts.migration_source_changed" }
    // Every migrated contact id is treated as removed from the source; there are no remaining ids
    // here.
    return removePrevious(
        sameTarget,
        previousRepo,
        previousBook,
        previous,
        mappings,
        previousContacts,
        previousRecords,
        cloud,
        contacts.map { it.id }
    )
}

/**
 * Passed as the sync callback for both kinds of source.
 */
private suspend fun syncMigrationTarget(target: BookSelection, cloud: MorgaCloudController) {
    synchronizeMigrationTarget(target, cloud)
}

// Members the settings above call: loading the state, the dialogs and the steps of an assignment
// or a migration.

// Reads the device's sources (none on the desktop) and the source links of every book.
internal suspend fun reload(
    device: DeviceAddressBook?,
    books: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    sources: MutableState<DeviceContactSources?>,
) {
    // Extension on a nullable device, called even when there is no device.
    sources.value = device.readDeviceContactSources()
    // One repository query per book, run one after another; a key shared by two books keeps the
    // later book's links.
    assignments.value = books.associate { it.key to it.repository.configuredContactSourceLinks(it.book.id) }
}

// Asks the device for read access; the reload after the action shows the sources.
private fun syncDeviceAction(device: DeviceAddressBook): suspend () -> Unit = { device.requestPermission() }

/**
 * Lists books as buttons; the cancel button sits in the confirm slot and the optional extra button
 * in the dismiss slot.
 */
@Composable
private fun ContactBookChoiceDialog(
    title: String,
    books: List<BookSelection>,
    labels: Map<String, String>,
    onDismiss: () -> Unit,
    extraButton: (@Composable () -> Unit)? = null,
    onChoose: (BookSelection) -> Unit,
) {
    // Tapping outside or cancelling both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("settings.cancel")) } },
        dismissButton = extraButton,
        title = { Text(title) },
        text = {
            Column {
                // A book without a label entry shows its own name.
                books.forEach { book ->
                    TextButton(onClick = { onChoose(book) }) { Text(labels[book.key] ?: book.book.name) }
                }
            }
        },
    )
}

@Composable
private fun RemoveAssignmentButton(
    scope: CoroutineScope, device: DeviceAddressBook?, local: List<BookSelection>, i18n: MorgaI18n,
    allBooks: List<BookSelection>, source: ContactSourceChoice, assignment: SourceAssignment,
    cloud: MorgaCloudController, choosing: MutableState<ContactSourceChoice?>, busy: MutableState<Boolean>,
    error: MutableState<String?>, status: MutableState<String?>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>, sources: MutableState<DeviceContactSources?>,
) {
    // The dialog closes before the work starts, so errors appear below the sections.
    TextButton(enabled = !busy.value, onClick = {
        choosing.value = null
        perform(scope, busy, error, status, i18n, device, local, assignments, sources) {
            // Fails with a changed-source error when the live link differs from the displayed one.
            verifySourceAssignment(allBooks, cloud, assignment, source)
            // Set after the reload-free unlink; perform's reload afterwards leaves the status as
            // it is.
            status.value = i18n.text("contacts.link_removed")
        }
    }) { Text(tr("common.remove")) }
}

// A chosen target book for a source: with CardDAV origins still open for an external account
// the origin is asked first, otherwise the source is linked at once.
private fun chooseLocalSourceTarget(
    current: SourceAssignment?, source: ContactSourceChoice, choosing: MutableState<ContactSourceChoice?>,
    device: DeviceAddressBook?, cloud: MorgaCloudController, directChoices: List<ContactSourceChoice>,
    checking: MutableState<LocalSourceOriginChoice?>, allBooks: List<BookSelection>, i18n: MorgaI18n,
    warning: MutableState<Boolean>, scope: CoroutineScope, busy: MutableState<Boolean>,
    error: MutableState<String?>, status: MutableState<String?>, local: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>, sources: MutableState<DeviceContactSources?>,
    target: BookSelection,
) {
    // The dialog closes first, so a second choice cannot be made while the work runs.
    choosing.value = null
    perform(scope, busy, error, status, i18n, device, local, assignments, sources) {
        // Linking needs the device; without one the action fails.
        val provider = device ?: throw ContactSourceUnavailable()
        // Same repository choice as in assignContactSource.
        val repository = cloud.contactOriginsRepository() ?: target.repository
        // No origin is asked when the source has no external account or already has an origin;
        // otherwise the candidates are built as in assignContactSource, deduplicated by
        // collection.
        val origins = if (!source.source.hasExternalAccount ||
            repository.contactCardDavOrigin(source.deviceKey, source.key) != null) emptyList()
        else (repository.directCardDavOrigins() + directChoices.mapNotNull { choice ->
            choice.direct?.book?.let { book -> book.source?.let { ContactCardDavOrigin(cardDavCollectionIdentity(it.url), book.name) } }
        }).distinctBy { it.collection }
        // A non-empty list opens the origin dialog instead of linking.
        if (origins.isNotEmpty()) {
            // current travels along as previous, so addLink can still detect a change made while
            // the dialog was open.
            checking.value = LocalSourceOriginChoice(source.source, target, source.deviceKey, origins, current)
        } else {
            // Linked at once, checked against the assignment shown in the dialog.
            addLink(cloud, allBooks, i18n, warning, source, target, provider, previous = current)
        }
    }
}

// Records the chosen origin (none for null) and links the source to the book of [lookup].
private fun confirmLocalSourceOrigin(
    lookup: LocalSourceOriginChoice, checking: MutableState<LocalSourceOriginChoice?>, device: DeviceAddressBook?,
    cloud: MorgaCloudController, directChoices: List<ContactSourceChoice>, allBooks: List<BookSelection>,
    i18n: MorgaI18n, warning: MutableState<Boolean>, scope: CoroutineScope, busy: MutableState<Boolean>,
    error: MutableState<String?>, status: MutableState<String?>, local: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>, sources: MutableState<DeviceContactSources?>,
    origin: String?,
) {
    // The dialog closes before the work is launched.
    checking.value = null
    // Rebuilt without a direct book, since only device sources reach this dialog.
    val choice = ContactSourceChoice(lookup.source, lookup.deviceKey)
    perform(scope, busy, error, status, i18n, device, local, assignments, sources) {
        val provider = device ?: throw ContactSourceUnavailable()
        // The origin is written and synced before the link, so importContactSource can see it.
        if (origin != null) {
            val repository = cloud.contactOriginsRepository() ?: lookup.target.repository
            repository.assignContactCardDavOrigin(choice.deviceKey, choice.key, choice.source.label, origin)
            cloud.syncContactOriginsIfUnlocked(repository)
        }
        // previous is the assignment captured when the target was chosen.
        addLink(cloud, allBooks, i18n, warning, choice, lookup.target, provider, previous = lookup.previous)
    }
}

/**
 * Closes the target dialog and runs assignContactSource through perform, which then opens either
 * the origin dialog or the confirmation.
 */
private fun chooseMigrationTarget(
    choosing: MutableState<ContactSourceChoice?>, source: ContactSourceChoice, cloud: MorgaCloudController,
    directChoices: List<ContactSourceChoice>, allBooks: List<BookSelection>, device: DeviceAddressBook?,
    migration: MutableState<MigrationChoice?>,
    origins: MutableState<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>, scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String?>, status: MutableState<String?>, i18n: MorgaI18n,
    local: List<BookSelection>, assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    sources: MutableState<DeviceContactSources?>, target: BookSelection,
) {
    choosing.value = null
    perform(scope, busy, error, status, i18n, device, local, assignments, sources) {
        // Errors such as a changed target or DuplicateContactSync are shown through perform.
        assignContactSource(source, target, cloud, directChoices, allBooks, device, migration, origins)
    }
}

private fun chooseMigrationOrigin(
    origins: MutableState<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>, type: MigrationChoice,
    cloud: MorgaCloudController, allBooks: List<BookSelection>, device: DeviceAddressBook?,
    migration: MutableState<MigrationChoice?>, scope: CoroutineScope, busy: MutableState<Boolean>,
    error: MutableState<String?>, status: MutableState<String?>, i18n: MorgaI18n, local: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>, sources: MutableState<DeviceContactSources?>,
    origin: String,
) {
    // Closes the origin dialog; the confirmation opens only if the private migrateContactSource
    // succeeds.
    origins.value = null
    perform(scope, busy, error, status, i18n, device, local, assignments, sources) {
        // Resolves to the private overload that takes a MigrationChoice and a collection string.
        migrateContactSource(type, cloud, origin, allBooks, device, migration)
    }
}

// The migration result as status text; null (no backup written) sets none.
private fun contactSyncSummary(retained: Int?, i18n: MorgaI18n): String? = retained?.let {
    // For example, 0 gives the done text, and 3 gives the retained text with count "3".
    if (it == 0) i18n.text("contacts.migration_done")
    else i18n.text("contacts.migration_retained", mapOf("count" to it.toString()))
}

// Runs [block] and then brings the account's contact origins in the cloud up to date.
private suspend fun <T> withCloudContactChanges(
    cloud: MorgaCloudController,
    repository: AddressBookRepository,
    block: suspend () -> T,
): T = block().also { cloud.syncContactOriginsIfUnlocked(repository) }

// The assignment of the source must still be the one read before the migration.
private suspend fun verify(
    source: ContactSourceChoice, target: BookSelection, previous: SourceAssignment?,
    allBooks: List<BookSelection>, cloud: MorgaCloudController, device: DeviceAddressBook?,
) {
    // The target is checked first, then the previous book's account, then the live assignment.
    verifyMigrationTarget(allBooks, cloud, device, source, target)
    previous?.target?.let { cloud.checkAccount(it) }
    // Equality with the assignment read before the migration; any difference aborts.
    check(allBooks.sourceAssignment(source) == previous) { "contacts.migration_source_changed" }
}

// As verify, and the device key and the source must still be the ones of the choice.
private suspend fun verifyDevice(
    provider: DeviceAddressBook, source: ContactSourceChoice, target: BookSelection,
    previous: SourceAssignment?, allBooks: List<BookSelection>, cloud: MorgaCloudController,
    device: DeviceAddressBook?,
) {
    verify(source, target, previous, allBooks, cloud, device)
    // The device key must be unchanged and the source still readable, or the source counts as
    // unavailable.
    if (provider.linkDeviceKey() != source.deviceKey || !provider.isLinkedSourceAvailable(source.source)) {
        throw ContactSourceUnavailable()
    }
}

// Removes the previous link when the contacts leave the source; synchronized books confirm it.
private suspend fun detach(removeLocally: Boolean, previous: SourceAssignment?, cloud: MorgaCloudController) {
    // Nothing to detach when contacts stay at the source or there was no link.
    if (!removeLocally || previous == null) return
    // Removal first; false means the link changed meanwhile.
    check(previous.target.repository.removeContactSourceLink(previous.link)) { "contacts.migration_source_changed" }
    // A synchronized book is synced before the removal is confirmed.
    if (previous.target.book.synchronized) syncTarget(cloud, previous.target)
    // Fails when the removal is not confirmed after the sync.
    check(previous.target.repository.contactSourceRemovalConfirmed(previous.link)) {
        "contacts.migration_source_changed"
    }
}

// Removes the contacts the previous book holds for [sourceIds]; returns how many stay there.
private suspend fun removePrevious(
    sameTarget: Boolean, previousRepo: AddressBookRepository?, previousBook: AddressBook?,
    previous: SourceAssignment?, mappings: Map<String, ContactSourceMapping>,
    previousContacts: Map<String, AddressBookContact>, previousRecords: Map<String, CollectionRecord>,
    cloud: MorgaCloudController, sourceIds: List<String>, remainingIds: List<String> = emptyList(),
): Int {
    // Those contacts are the ones just migrated when the target is unchanged.
    if (sameTarget || previousRepo == null || previousBook == null || previous == null) return 0
    // Maps a source contact id through the link's key to the confirmed mapping, then to the
    // previous book's contact; contacts in conflict are skipped.
    fun linked(sourceId: String) = mappings[previous.link.sourceContactKey(sourceId)]
        ?.let { previousContacts[it.contactId] }?.takeIf { !it.conflict }
    // Two source ids mapping to one contact count once.
    val contacts = sourceIds.mapNotNull(::linked).distinctBy { it.id }
    // Ids of previous-book contacts whose source entry is still on the device.
    val remaining = remainingIds.mapNotNull { linked(it)?.id }.toSet()
    // A contact is kept when its entry remains at the source, when it has no transfer record, or
    // when removeTransferred reports false. For example, of 3 linked contacts with one remaining,
    // one without a record and one removed, 2 are retained.
    val retained = contacts.count { contact ->
        contact.id in remaining ||
            previousRecords[contact.id]?.let { !previousRepo.removeTransferred(previousBook, it) } ?: true
    }
    // Synced only for synchronized books, after the removals.
    if (previousBook.synchronized) syncTarget(cloud, previous.target)
    // Reported to the user as the number of contacts left in the previous book.
    return retained
}

// A book with a connection is refreshed; only synchronized books go on to a full sync.
private suspend fun synchronizeMigrationTarget(target: BookSelection, cloud: MorgaCloudController) {
    // A target with a connection is refreshed even when it is not synchronized.
    cloud.checkAccount(target)
    target.book.source?.let { target.repository.refresh(target.book) }
    if (target.book.synchronized) syncTarget(cloud, target)
}

// Moves the contacts of [source] into [target] after a vCard backup; returns how many stay in the
// previous book, or null when no backup could be written.
internal suspend fun migrateLocalSourceContacts(
    device: DeviceAddressBook?, files: ExchangeFiles, source: ContactSourceChoice,
    previous: SourceAssignment?, target: BookSelection, cloud: MorgaCloudController,
    allBooks: List<BookSelection>, i18n: MorgaI18n,
): Int? {
    // Null for device sources, which then take the first branch.
    val direct = source.direct
    // Contacts stay at the source only when they come from the phone and belong to an external account.
    val removeLocally = !(direct == null && source.source.hasExternalAccount)
    // True when the contacts return to the book they are already linked to; removePrevious then
    // removes nothing.
    val sameTarget = previous?.target?.key == target.key
    // The file name below is built from this label.
    val label = source.source.label.ifBlank { i18n.text("contacts.phone_storage") }
    // Characters other than letters, digits, space, dot, underscore and hyphen become "_", so
    // "Work/Home" is written as "Work_Home.vcf".
    val backup: suspend (ByteArray) -> Boolean = {
        files.write(ExchangeFileType.VCARD, label.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_") + ".vcf", it)
    }
    // Checked once before and once after syncing the previous book, because that sync can bring in
    // other links.
    verify(source, target, previous, allBooks, cloud, device)
    if (previous?.target?.book?.synchronized == true) syncTarget(cloud, previous.target)
    verify(source, target, previous, allBooks, cloud, device)
    // The previous book's state is captured before any change, so cleanup can still find its
    // copies after the link is gone.
    val previousRepo = previous?.target?.repository
    val previousBook = previous?.target?.book
    // Only confirmed and included mappings, keyed by source contact key for removePrevious.
    val mappings = previous?.let { p ->
        p.target.repository.contactSourceMappings(p.link).filter { it.confirmed && it.included }
            .associateBy { it.sourceContactKey }
    }.orEmpty()
    val previousContacts = previous?.let { p ->
        p.target.repository.contacts(p.target.book.id).associateBy { it.id }
    }.orEmpty()
    // Transfer records of the previous book, keyed by contact id as removePrevious expects.
    val previousRecords = previous?.let { it.target.repository.transferRecords(it.target.book.id) }.orEmpty()
    // Device source branch.
    if (direct == null) {
        // Device sources cannot be migrated without the device.
        val provider = device ?: throw ContactSourceUnavailable()
        // The device key and source are checked before the contacts are read.
        verifyDevice(provider, source, target, previous, allBooks, cloud, device)
        // Read once; the verification callback later compares against these entries.
        val entries = provider.linkedSourceContacts(source.source)
        // Write access is only asked for when the contacts will be removed from the device.
        if (removeLocally) check(provider.requestTransferWritePermission()) { "contacts.android_permission" }
        // A move needs a prepared snapshot, and a missing one aborts; when the contacts stay, the
        // snapshot only wraps the current card.
        val snapshots = entries.map { entry ->
            if (removeLocally) provider.prepareContactMove(entry) ?: throw ContactSourceUnavailable()
            else DeviceContactMoveSnapshot(provider.linkedCard(entry))
        }
        // The imported migrateContactSource receives the target, the cards, the backup writer and
        // three callbacks: verification, target sync and cleanup; its result is returned
        // unchanged.
        return migrateContactSource(
            target.repository, target.book, snapshots.map { it.card }, backup,
            { verifyMigrationSource(provider, source, entries, target, previous, allBooks, cloud, device) },
            { syncMigrationTarget(target, cloud) },
            {
                countRemovedContacts(entries, snapshots, removeLocally, previous, provider, sameTarget,
                    previousRepo, previousBook, cloud, mappings, previousContacts, previousRecords)
            },
        )
    }
    // Direct CardDAV source branch.
    cloud.checkAccount(direct)
    // A linked CardDAV source must have server sync and sync on sign-in turned off first.
    check(!direct.book.synchronized && !direct.book.syncOnSignIn) { "contacts.linked_carddav_disable_server" }
    // Refreshed so the contacts read below are current.
    direct.repository.refresh(direct.book)
    val contacts = direct.repository.contacts(direct.book.id)
    // Any contact in conflict aborts before anything is moved.
    check(contacts.none { it.conflict }) { "contacts.migration_source_changed" }
    // The same imported migrateContactSource with callbacks for direct books.
    return migrateContactSource(
        target.repository, target.book, contacts.map { it.card }, backup,
        { checkMigrationSource(direct, contacts, source, target, previous, cloud, allBooks, device) },
        { syncMigrationTarget(target, cloud) },
        {
            // Cleanup removes the connection of the direct book and the copies in the previous
            // book.
            migrateRetained(direct, contacts, removeLocally, previous, cloud, sameTarget,
                previousRepo, previousBook, mappings, previousContacts, previousRecords)
        },
    )
}
