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
import de.teltedex.caldavmail.domain.CardDavContactLinkSource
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
import java.util.concurrent.CancellationException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LocalContactSourceSettings(
    allBooks: List<BookSelection>, cloud: MorgaCloudController, revision: Long,
    morgaAddressBooks: @Composable () -> Unit,
) {
    // Only books that can publish to Android are offered as assignment targets and passed to the
    // sections below; migration targets come from allBooks instead.
    val local = allBooks.filter { it.book.canPublishToAndroid() }
    val device = remember { defaultDeviceAddressBook() }
    val exchange = rememberExchangeFiles()
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // Stays null until the first load, so until then the choices below hold only the
    // CardDAV-backed sources.
    var deviceSources by remember { mutableStateOf<DeviceContactSources?>(null) }
    var assignments by remember { mutableStateOf<Map<String, List<ContactSourceLink>>>(emptyMap()) }
    var choosingSource by remember { mutableStateOf<ContactSourceChoice?>(null) }
    var showWarning by remember { mutableStateOf(false) }
    var migrationSource by remember { mutableStateOf<ContactSourceChoice?>(null) }
    var migrationType by remember { mutableStateOf<MigrationChoice?>(null) }
    var pendingMigrationOrigins by remember { mutableStateOf<Pair<MigrationChoice, List<ContactSourceLink>>?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    // Books without a source are skipped, so they never appear as a direct choice.
    val directChoices = allBooks.mapNotNull { selection ->
        selection.book.source ?: return@mapNotNull null
        val link = CardDavContactLinkSource(selection.repository, selection.book)
        ContactSourceChoice(link.source, link.deviceKey, selection)
    }
    // Sources reported by the device address book, followed by those backed directly by a CardDAV book.
    val choices = deviceSources?.let { current ->
        current.deviceKey?.let { key -> current.sources.map { ContactSourceChoice(it, key) } }
    }.orEmpty() + directChoices
    var checkingOrigins by remember { mutableStateOf<LocalSourceOriginChoice?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on local and revision, so a changed book list or a new revision reloads the state and
    // cancels any reload still running.
    LaunchedEffect(local, revision) {
        try {
            reload()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.contactSyncError(i18n)
        }
    }

    SettingsDisclosure(
        "contacts.local_sources_heading",
        tr("contacts.local_source_assignments"),
    ) {
        SectionAssignments(
            device, scope, local, i18n, choices,
            { deviceSources = it }, { busy = it }, { error = it }, { status = it },
            { assignments = it }, { choosingSource = it },
        )
    }
    morgaAddressBooks()
    SettingsDisclosure("contacts.migration") {
        SectionMigration(device, scope, local, i18n, choices, { deviceSources = it },
            { busy = it }, { error = it }, { status = it }, { assignments = it },
            allBooks, { migrationSource = it })
    }
    status?.let { Text(it) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    choosingSource?.let { source ->
        val current = displayedAssignment(source)
        ContactBookChoiceDialog(
            tr("contacts.local_source_target"),
            local, contactBookLabels(local, i18n), { choosingSource = null },
            current?.let { assignment ->
                @Composable {
                    RemoveAssignmentButton(
                        scope, device, local, i18n, allBooks, source, assignment, cloud,
                        { choosingSource = it }, { busy = it }, { error = it }, { status = it },
                        { assignments = it }, { deviceSources = it },
                    )
                }
            },
        ) { target ->
            chooseLocalSourceTarget(
                current, source, { choosingSource = it }, device, cloud, directChoices,
                { checkingOrigins = it }, allBooks, i18n, { showWarning = it }, scope,
                { busy = it }, { error = it }, { status = it }, local,
                { assignments = it }, { deviceSources = it }, target,
            )
        }
    }

    // Informational only: the single button just closes the warning.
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
    migrationSource?.let { source ->
        val targets = allBooks.migrationTargets(source)
        ContactBookChoiceDialog(
            tr("contacts.migration_target"),
            targets, contactBookLabels(targets, i18n, true), { migrationSource = null },
        ) { target ->
            chooseMigrationTarget(
                { migrationSource = it }, source, cloud, directChoices, allBooks, device,
                { migrationType = it }, { pendingMigrationOrigins = it }, scope,
                { busy = it }, { error = it }, { status = it }, i18n, local,
                { assignments = it }, { deviceSources = it }, target,
            )
        }
    }
    pendingMigrationOrigins?.let { (type, origins) ->
        CardDavOriginDialog(
            type.source.source.label, origins, { pendingMigrationOrigins = null },
            {
                // Continuing without picking an origin moves on to the migration confirmation with
                // the origins already attached to the type.
                pendingMigrationOrigins = null
                migrationType = type
            },
            confirmLabelKey = "contacts.migration_origin_continue",
        ) { origin ->
            chooseMigrationOrigin(
                { pendingMigrationOrigins = it }, type, cloud, allBooks, device,
                { migrationType = it }, scope, { busy = it }, { error = it }, { status = it },
                i18n, local, { assignments = it }, { deviceSources = it }, origin,
            )
        }
    }
    migrationType?.let { (source, target, origins) ->
        AlertDialog(onDismissRequest = { if (!busy) migrationType = null }, confirmButton = {
            Button(enabled = !busy, onClick = {
                busy = true; error = null; status = i18n.tr("contacts.source_syncing")
                scope.launch {
                    runCatching {
                        // Progress text is replaced by the summary only on success; on failure it
                        // is cleared and the error is shown instead.
                        status = contactSyncSummary(withCloudContactChanges(cloud, target.repository) {
                            migrateLocalSourceContacts(device, exchange, source.source, origins, target)
                        }, i18n)
                        // Cleared only after a successful migration, so on failure the dialog
                        // stays open and shows the error inside it.
                        migrationType = null
                        reload()
                    }.onFailure { error = it.contactSyncError(i18n); status = null }.also { busy = false }
                }
            }) { Text(i18n.tr(if (busy) "contacts.progress" else "contacts.migration_start")) }
        }, dismissButton = { TextButton(enabled = !busy, onClick = { migrationType = null }) {
            Text(tr("settings.cancel"))
        } }, title = {
            Text(tr("contacts.migration"))
        }, text = {
            Column {
                Text(tr("contacts.migration_warning", "target" to target.book.displayName))
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
    }
    checkingOrigins?.let { lookup ->
        CardDavOriginDialog(
            lookup.source.label, lookup.origins, { checkingOrigins = null },
            {
                // Confirming without choosing an origin passes null as the origin.
                confirmLocalSourceOrigin(
                    lookup, { checkingOrigins = it }, device, cloud, directChoices, allBooks, i18n,
                    { showWarning = it }, scope, { busy = it }, { error = it }, { status = it },
                    local, { assignments = it }, { deviceSources = it }, null,
                )
            },
        ) { origin ->
            confirmLocalSourceOrigin(
                lookup, { checkingOrigins = it }, device, cloud, directChoices, allBooks, i18n,
                { showWarning = it }, scope, { busy = it }, { error = it }, { status = it },
                local, { assignments = it }, { deviceSources = it }, origin,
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
    device: DeviceAddressBook,
    books: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    sources: MutableState<DeviceContactSources>,
    action: suspend () -> Unit
) {
    // A second action while one is running is dropped, not queued.
    if (busy.value) return
    busy.value = true
    error.value = null
    status.value = null
    scope.launch {
        try {
            action()
            reload(device, books, assignments, sources)
        } catch (cancelled: CancellationException) {
            // Cancellation is passed on so it is never shown as an error.
            throw cancelled
        } catch (failed: Exception) {
            // Messages starting with "contacts." are translation keys, such as the one thrown by
            // checkAccount; any other failure goes through contactSyncError.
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
            // Runs on cancellation too, so later actions are not locked out.
            busy.value = false
        }
    }
}

private suspend fun List<BookSelection>.sourceAssignment(
    selected: ContactSourceChoice
): SourceAssignment? {
    // The first repository linking the chosen source wins.
    map { it.repository }.distinct().forEach { repository ->
        val linkInBook = repository.configuredContactSourcesForDevice(selected.deviceKey)
            .firstOrNull { it.sourceKey == selected.key }
            ?: return@forEach
        // A link whose book is gone fails at once; later repositories are not searched.
        val book = repository.books()
            .firstOrNull { it.id == linkInBook.bookId }
            ?: throw ContactSourceUnavailable()
        return SourceAssignment(BookSelection(repository, book), linkInBook)
    }
    return null
}

// Syncs the target book; requires a saved session for the book's account with an unlocked vault.
private suspend fun syncTarget(cloud: MorgaCloudController, target: BookSelection) {
    cloud.checkAccount(target)
    // A missing session fails this check, since null never equals true.
    check(
        cloud.loadSavedSession()?.let { session ->
            session.userId == target.repository.scope && cloud.isVaultUnlocked(session)
        } == true,
    ) { "contacts.login_needed" }
    cloud.synchronizeAddressBooks(target.repository)
}

// Removes the contact source link; synchronized books are synced before and after the removal.
internal suspend fun unlink(cloud: MorgaCloudController, assignment: SourceAssignment) {
    checkAccount(cloud, assignment.target)
    if (assignment.target.book.synchronized) syncTarget(cloud, assignment.target)
    // A false result throws before the second sync runs.
    check(assignment.target.repository.removeContactSourceLink(assignment.link)) {
        "contacts.migration_source_changed"
    }
    // For synchronized books, the confirmation below is read only after this second sync.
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
    val current = sourceAssignment(allBooks, choice)
    // Fails if the assignment changed since the caller read previous, so a stale choice never
    // overwrites it.
    if (current != previous)
        error("contacts.migration_source_changed")
    // Relinking to the same book changes nothing.
    if (previous?.target?.key == target.key) return
    val repository = target.repository
    // The earlier link is only carried over when the target stays in the same repository.
    val migratedLink =
        previous?.link?.takeIf { previous.target.repository === repository }
    // An unmigrated earlier link is removed before the new one is created.
    if (previous != null && migratedLink == null) unlink(cloud, previous)
    // Counted before the new link exists, so 1 means this link makes the book's second one, which
    // is when the warning is raised.
    val configuredCount = repository.configuredContactSourceLinks(target.book.id).size
    val link = repository.createContactSourceLink(
        target.book.id,
        choice.deviceKey,
        choice.key,
        choice.source.label.ifBlank { i18n.text("contacts.phone_storage") },
        bidirectional,
        migratedLink,
    )

    if (configuredCount == 1) warning.value = true
    // Auto-push is allowed only for the local scope or the signed-in user's repository.
    importContactSource(
        provider,
        choice.source,
        repository,
        link,
        canAutoPush = { repository.scope == "local" || cloud.loadSavedSession()?.userId == repository.scope },
        syncAccount = {
            if (target.book.synchronized) syncContactOriginsIfUnlocked(cloud, repository)
        },
    )
    if (!target.book.synchronized) return

    syncContactOriginsIfUnlocked(cloud, repository)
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

suspend fun verifyMigrationTarget(
    allBooks: List<BookSelection>,
    cloud: MorgaCloudController,
    device: DeviceAddressBook?,
    source: ContactSourceChoice,
    target: BookSelection,
) {
    cloud.checkAccount(target)
    // The target must still be one of the allowed migration targets.
    if (target !in migrationTargets(allBooks, source)) {
        // Thrown as IllegalStateException carrying the message key.
        error("contacts.migration_target_changed")
    }
    val connection = target.book.source ?: return
    // The duplicate checks below apply only to an external-account source with no direct book; a
    // target without a connection also skips them.
    if (source.direct != null || !source.source.hasExternalAccount) return
    val collection = cardDavCollectionIdentity(connection.url)
    // Search the repositories of all listed books, the default one and the signed-in
    // user's one for a CardDAV origin of this source pointing at the same collection.
    val repositories = (allBooks.map(BookSelection::repository) +
        listOfNotNull(
            defaultAddressBookRepository(),
            cloud.loadSavedSession()?.userId?.let(::defaultAddressBookRepository),
        )).distinct()
    // Compares collection identities rather than raw URLs, so different URLs for the same
    // collection still match.
    val duplicate = repositories.any { repository ->
        repository.contactCardDavOrigin(source.deviceKey, source.key)?.collection == collection
    }
    val hidden = hiddenDavMirrors(DavMirrorKind.CONTACTS)
    // Any missing step (no device, no mirror, no hidden target) yields false, so only a confirmed
    // matching collection counts as already mirrored.
    val alreadyMirrored = device
        ?.let { contactMirrors(it, listOf(source.source), repositories, hidden) }
        ?.firstOrNull()
        ?.let { mirror -> hiddenTarget(mirror, hidden) }
        ?.let { mirrorTarget -> cardDavCollectionIdentity(mirrorTarget.url) == collection } == true
    // Either match throws before any migration starts.
    if (duplicate || alreadyMirrored) throw DuplicateContactSync(target.book.name)
}

// Returns the first book whose links include the given source, together with that link.
internal fun displayedAssignment(
    books: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    choice: ContactSourceChoice
): SourceAssignment? {
    for (target in books) {
        // Books without an entry count as having no links. Book order decides which one is shown
        // when a source is linked to several, because the first match wins.
        val link = (readAssignments(assignments)[target.key] ?: emptyList())
            .firstOrNull { it.belongsTo(choice.deviceKey, choice.key) }
        if (link != null) {
            return SourceAssignment(target, link)
        }
    }
    // The source is not linked to any book.
    return null
}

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
    // "!= true" also matches null, so the button shows while sources are not loaded yet, not only
    // when read permission is denied.
    if (device != null && readSources(sourcesState)?.hasReadPermission != true) {
        TextButton(onClick = { perform(scope, busy, error, status, i18n, device, books, assignments, sourcesState, syncDeviceAction(device)) }, enabled = !isBusy(busy)) { Text(tr("contacts.skip_import")) }
    }
    // Choices with a direct value are left out. The index counts only the remaining rows, so no
    // divider appears above the first shown row.
    choices.filter { it.direct == null }.forEachIndexed { index, choice ->
        if (index > 0) SettingsItemDivider()
        val assignment = displayedAssignment(books, assignments, choice)
        SettingsSourceActionRow(title = { choice.SourceChoiceLabel() }) { SourceActionButton(books, assignment, choice, busy, choosing) }
    }
}

@Composable
private fun ColumnScope.SourceChoiceLabel(choice: ContactSourceChoice) {
    // A blank label falls back to the phone storage text.
    Text(choice.source.label.ifBlank { tr("contacts.phone_storage") })
    if (choice.source.isSim()) Text(tr("contacts.transfer_sim_fields"), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun SourceActionButton(
    books: List<BookSelection>,
    assignment: SourceAssignment?,
    choice: ContactSourceChoice,
    busy: MutableState<Boolean>,
    choosing: MutableState<ContactSourceChoice?>
) {
    // With no books there is nothing to pick. The button stays enabled only if an existing
    // assignment could still be changed.
    OutlinedButton(onClick = { setChoosing(choosing, choice) }, enabled = !isBusy(busy) && (books.isNotEmpty() || assignment != null)) {
        Text(assignment?.target?.book?.name ?: tr("contacts.sync_with"))
    }
}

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
    if (device != null && readSources(sourcesState)?.hasReadPermission != true) {
        TextButton(onClick = { perform(scope, busy, error, status, i18n, device, books, assignments, sourcesState, syncDeviceAction(device)) }, enabled = !isBusy(busy)) { Text(tr("contacts.skip_import")) }
    }
    // Unlike the sources list, every choice is shown here, including direct ones.
    choices.forEachIndexed { index, choice ->
        if (index > 0) SettingsItemDivider()
        TextButton(onClick = { setMigrating(migrating, choice) }, enabled = !isBusy(busy)) {
            choice.MigrateLabel()
        }
    }
}

@Composable
private fun RowScope.MigrateLabel(choice: ContactSourceChoice) {
    Text(choice.source.label.ifBlank { tr("contacts.phone_storage") })
}
