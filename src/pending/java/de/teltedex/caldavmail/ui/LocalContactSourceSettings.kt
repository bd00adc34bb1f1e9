package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.CardDavContactLinkSource
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.canPublishToAndroid
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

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
