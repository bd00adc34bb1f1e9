/*
 * Shows a settings panel that moves contacts between an exchange file and a chosen target, either
 * an app address book or a device contact source, in import mode or, when exportOnly is set,
 * export mode. A LaunchedEffect loads the local repository's books, the signed-in cloud account's
 * books and the device sources, then repairs the selection whenever any of its keys change. Button
 * clicks go through runExchange for app books or runDeviceExchange for device sources; each sets
 * busy, launches a coroutine and turns failures into error text. statusState and pendingSyncState
 * are handed to the action helpers so they can report results and leave a sync step to retry.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.canLink
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.deviceContactBookKey
import de.teltedex.caldavmail.domain.encodeVCardCards
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 32 * 1024 * 1024 = 33,554,432 bytes.
 */
private const val VCardFileLimit = 32 * 1024 * 1024

@Composable
internal fun ContactExchangeSettings(
    externalFile: ExternalExchangeFile? = null,
    onExternalClose: () -> Unit = {},
    exportOnly: Boolean = false,
    deviceAccessRevision: Int = 0,
    onDeviceAccessChanged: () -> Unit = {},
) {
    val i18n = LocalMorgaI18n.current
    val accountPlan = LocalMorgaAccountPlan.current
    val hasSubscription = accountPlan == "abo"
    val files = rememberExchangeFiles()
    // A device address book is only used when no external file is open, so file-driven imports
    // never list device sources or show the permission button.
    val device = remember(externalFile) { if (externalFile == null) defaultDeviceAddressBook() else null }
    var deviceSources by remember(device) { mutableStateOf<List<DeviceContactSource>>(emptyList()) }
    var hasDeviceAccess by remember(device) { mutableStateOf(device?.hasLinkedReadPermission() == true) }
    val cloudSessionRevision by morgaCloudSessionChanges.collectAsState()
    val libraryRevision by addressBookRevision.collectAsState()
    // Keying on cloudSessionRevision clears the book list and resets the loading state below the
    // moment the account changes, before the effect reloads.
    var books by remember(externalFile, cloudSessionRevision) { mutableStateOf<List<BookSelection>>(emptyList()) }
    var selectedKey by remember(externalFile) { mutableStateOf<String?>(null) }
    var menu by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var loading by remember(externalFile, cloudSessionRevision) { mutableStateOf(true) }
    var loadError by remember(externalFile, cloudSessionRevision) { mutableStateOf<String?>(null) }
    var loadRevision by remember(externalFile) { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    val pendingSyncState = remember(externalFile) { mutableStateOf<BookSelection?>(null) }
    var pendingSync by pendingSyncState
    val scope = rememberCoroutineScope()
    // The effect restarts on any key change; a running load is cancelled, and the new run reads
    // the current selection again.
    LaunchedEffect(externalFile, cloudSessionRevision, libraryRevision, loadRevision, deviceAccessRevision, hasSubscription) {
        loading = true
        try {
            val session = defaultMorgaCloudSessionStore().load()
            // The unscoped local repository is always included; a second, account-scoped
            // repository is added only when the stored session has a userId.
            val repositories = listOfNotNull(defaultAddressBookRepository(), session?.userId?.let(::defaultAddressBookRepository))
            val loaded = repositories.flatMap { repo -> repo.books().map { BookSelection(repo, it.withContactAccess(hasSubscription)) } }
            // If a newer key change cancelled this run during loading, this throws before stale
            // results overwrite the state.
            ensureActive()
            books = loaded
            val eligibleBooks = loaded.filter { exportOnly || it.book.writable }
            hasDeviceAccess = device?.hasLinkedReadPermission() == true
            deviceSources = if (device == null || !hasDeviceAccess) {
                emptyList()
            } else {
                // Writable sources come first, so distinctBy keeps their entry when the same key
                // also appears among the sources of listed contacts; the result is sorted by
                // display label.
                val visible = device.contacts("").flatMap { it.sources }
                (device.writableSources() + visible).distinctBy { it.key }
                    .sortedBy { deviceLabel(i18n, it) }
            }
            // Device source keys are wrapped by deviceContactBookKey so both kinds share the
            // single selectedKey namespace.
            val availableKeys = eligibleBooks.map { it.key } +
                deviceSources.filter { exportOnly || it.canLink }.map { deviceContactBookKey(it.key) }
            // A still-valid selection is kept; otherwise exactly one option is chosen
            // automatically, and two or more (or none) leave nothing selected.
            if (selectedKey !in availableKeys) selectedKey = availableKeys.singleOrNull()
            loadError = null
        } catch (err: CancellationException) {
            // Cancellation is rethrown so a restart is not shown as a load error; the finally
            // block still clears loading.
            throw err
        } catch (err: Exception) {
            loadError = safeUiError(err)
        } finally {
            loading = false
        }
    }
    val bookLabels = remember(books, i18n) { contactBookLabels(books, i18n, true) }
    val eligible = books.filter { exportOnly || it.book.writable }
    val deviceEligible = deviceSources.filter { exportOnly || it.canLink }
    val selected = eligible.firstOrNull { it.key == selectedKey }
    val selectedDevice = deviceEligible.firstOrNull { deviceContactBookKey(it.key) == selectedKey }
    // The elvis on the next line applies only to selectedItem: a normal call returns when nothing
    // is selected, while a retry uses pendingSync and relies on the null check that follows.
    fun runExchange(selectedItem: BookSelection?, canUseBooks: Boolean, retry: Boolean = false, action: suspend (BookSelection) -> Unit) {
        val item = if (retry) pendingSync else selectedItem ?: return
        // Clicks are ignored while an exchange runs; canUseBooks gates only first attempts, not
        // retries.
        if (item == null || busy || (!retry && !canUseBooks)) return
        busy = true; error = null
        // A retry keeps status and pendingSync so the earlier import's result stays visible while
        // syncing again.
        if (!retry) {
            status = null; pendingSync = null
        }
        scope.launch {
            try {
                // Abort when the signed-in cloud account no longer owns the target book.
                if (item.repository.scope != "local") {
                    // A signed-out session yields null, which never equals a non-local scope, so
                    // the exchange is aborted.
                    val currentScope = defaultMorgaCloudSessionStore().load()?.userId
                    if (currentScope != item.repository.scope) throw IllegalStateException(i18n.text("contacts.exchange_account_changed"))
                }
                action(item)
            } catch (err: CancellationException) { throw err }
            catch (err: Exception) {
                // Errors whose message is exactly this key get the translated read-only text; all
                // others go through safeUiError.
                error = if (err.message == "contacts.book_read_only") {
                    i18n.text("contacts.book_read_only")
                } else {
                    safeUiError(err)
                }
            }
            finally { busy = false }
        }
    }
    fun runDeviceExchange(provider: DeviceAddressBook?, canUseBooks: Boolean, source: DeviceContactSource, action: suspend (DeviceAddressBook, DeviceContactSource) -> Unit) {
        if (provider == null || !canUseBooks) return
        busy = true; error = null; status = null; pendingSync = null
        scope.launch {
            try {
                // Permission is checked again at run time, because it can be revoked after the
                // list was loaded.
                if (!provider.hasLinkedReadPermission()) {
                    throw IllegalStateException("contacts.android_permission")
                }
                action(provider, source)
            } catch (err: CancellationException) { throw err }
            catch (err: Exception) {
                // The two known message keys are translated directly; any other failure is
                // described by contactSyncError.
                error =
                    when (err.message) {
                        "contacts.android_permission",
                        "contacts.source_unavailable",
                        ->
                            i18n.text(requireNotNull(err.message))
                        else -> contactSyncError(err, i18n)
                    }
            }
            finally {
                busy = false
            }
        }
    }

    // Every action control is disabled while an exchange or load runs, or after a load failure.
    val ready = !busy && !loading && loadError == null
    Column(Modifier.fillMaxWidth().widthIn(max = 760.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (externalFile == null) {
            Text(tr(if (exportOnly) "exchange.export" else "exchange.import"), fontWeight = FontWeight.Bold)
            Text(
                tr(if (exportOnly) "contacts.exchange_export_help" else "contacts.exchange_import_help"),
                style = MaterialTheme.typography.bodySmall,
                color = MorgaAppearance.muted,
            )
        }
        if (device != null && !hasDeviceAccess) {
            TextButton(
                enabled = !busy && !loading,
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // Bumping loadRevision afterwards restarts the loading effect, so
                            // hasDeviceAccess and deviceSources are read again.
                            onDeviceAccessChanged()
                            loadRevision++
                        } finally {
                            busy = false
                        }
                    }
                },
            ) {
                Text(tr("contacts.android_permission_grant"))
            }
        }
        // The hint appears only after a successful load, not while the lists are merely empty
        // during loading.
        if (ready && eligible.isEmpty() && deviceEligible.isEmpty()) {
            Text(tr("contacts.exchange_no_books"), style = MaterialTheme.typography.bodySmall)
        }
        Box {
            OutlinedButton(
                onClick = {
                    menu = true
                },
                enabled = ready && (eligible.isNotEmpty() || deviceEligible.isNotEmpty()),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    (selected?.let { bookLabels.getValue(it.key) } ?: selectedDevice?.let { deviceLabel(i18n, it) })
                        ?: tr("contacts.exchange_select_book"),
                )
            }
            SettingsDropdownMenu(menu, { menu = false }, title = tr("contacts.exchange_select_book")) {
                eligible.forEach { target ->
                    DropdownMenuItem(
                        text = { Text(bookLabels.getValue(target.key)) },
                        onClick = {
                            selectedKey = target.key; menu = false; status = null; error = null; pendingSync = null
                        },
                        enabled = ready,
                    )
                }
                deviceEligible.forEach { source ->
                    DropdownMenuItem(
                        text = { Text(deviceLabel(i18n, source)) },
                        onClick = {
                            selectedKey = deviceContactBookKey(source.key)
                            menu = false
                            status = null
                            error = null
                            pendingSync = null
                        },
                        enabled = ready,
                    )
                }
            }
        }
        // Shown only when importing into a SIM source.
        if (!exportOnly && selectedDevice?.isSim == true) {
            Text(
                tr("contacts.transfer_sim_fields"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (!exportOnly) {
            // With an external file, a set status marks the import as done, which disables a
            // second import of the same file.
            val canImport = ready && (selected?.book?.writable == true || selectedDevice?.canLink == true) &&
                (externalFile == null || status == null)
            OutlinedButton(
                onClick = {
                    if (selectedDevice != null) {
                        // ready is passed as canUseBooks; the device branch takes priority
                        // whenever the key matches a device source.
                        runDeviceExchange(device, ready, selectedDevice) { provider, source ->
                            importExchangeFile(provider, source, files, i18n, statusState)
                        }
                    } else {
                        runExchange(selected, ready) { item ->
                            importExchangeSelection(item, externalFile, files, i18n, statusState, pendingSyncState)
                        }
                    }
                },
                enabled = canImport,
            ) {
                Text(tr(if (externalFile == null) "exchange.import" else "contacts.exchange_import"))
            }
        } else {
            OutlinedButton(
                onClick = {
                    if (selectedDevice != null) {
                        runDeviceExchange(
                            device,
                            ready,
                            selectedDevice,
                        ) { provider, source ->
                            syncDeviceContacts(provider, source, i18n, files, statusState)
                        }
                    } else {
                        runExchange(selected, ready) { item ->
                            importContacts(i18n, files, statusState, item)
                        }
                    }
                },
                enabled = ready && (selected != null || selectedDevice != null),
            ) {
                Text(tr("contacts.exchange_export_button"))
            }
        }
        if (busy || loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        loadError?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(
                enabled = !busy && !loading,
                onClick = { loadRevision++ },
            ) { Text(tr("common.retry")) }
        }
        status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The retry option stays hidden while an exchange runs; it reappears if the sync fails
        // again and pendingSync is still set.
        if (pendingSync != null && !busy) {
            Text(tr("contacts.exchange_sync_pending"), style = MaterialTheme.typography.bodySmall)
            // The retry passes retry = true, so runExchange uses pendingSync instead of the
            // current selection.
            TextButton(
                onClick = { runExchange(pendingSync, ready, retry = true) { item -> synchronizeImportFor(pendingSyncState, item) } },
            ) { Text(tr("common.retry")) }
        }
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The close button reads Cancel until an exchange has set a status, then Close; it is
        // disabled while busy.
        if (externalFile != null) {
            TextButton(
                onClick = onExternalClose,
                modifier = Modifier.align(Alignment.End),
                enabled = !busy,
            ) { Text(tr(if (status == null) "common.cancel" else "common.close")) }
        }
    }
}

/**
 * Sources with a blank label fall back to the translated phone storage name.
 */
internal fun deviceLabel(i18n: MorgaI18n, source: DeviceContactSource): String =
    source.label.ifBlank { i18n.text("contacts.phone_storage") }

/**
 * pendingSync is cleared only after the refresh and the cloud synchronization both return; if
 * either throws, it stays set and the retry option remains.
 */
internal suspend fun synchronizeImport(pendingSync: MutableState<BookSelection?>, target: BookSelection) {
    // Books with a source are refreshed before any cloud synchronization runs.
    if (target.book.source != null) target.repository.refresh(target.book)
    if (target.book.synchronized) defaultMorgaCloudController().synchronizeAddressBooks(target.repository)
    pendingSync.value = null
}

internal suspend fun exportCards(
    i18n: MorgaI18n,
    files: ExchangeFiles,
    status: MutableState<String?>,
    label: String,
    cards: List<VCardDocument>,
    verifyBeforeWrite: suspend () -> Unit = {},
) {
    // An empty card list writes no file and reports the empty message instead.
    if (cards.isEmpty()) {
        status.value =
            i18n.text("contacts.exchange_empty")
        return
    }
    // Encoding runs on the Default dispatcher, so large card lists are serialized off the calling
    // thread.
    val bytes = withContext(Dispatchers.Default) { encodeVCardCards(cards).encodeToByteArray() }
    // The check runs after encoding but before writing, so a throwing verifier means no file is
    // written.
    verifyBeforeWrite()
    // Letters, digits, space, hyphen and underscore are kept and anything else becomes an
    // underscore; for example "Work/Home" becomes "Work_Home". Trimming happens before the
    // 80-character cut, and a label that is blank after trimming uses the fixed fallback name.
    val safeLabel = label.map { char -> if (char.isLetterOrDigit() || char in " -_") char else '_' }
        .joinToString("").trim().take(80).ifBlank { "MOrga" }
    val written = files.write(ExchangeFileType.VCARD, "$safeLabel.vcf", bytes)
    // The exported message is set only when files.write reports success; otherwise status keeps
    // its earlier value.
    if (written) status.value =
        i18n.text("contacts.exchange_exported", mapOf("count" to cards.size))
}
