/*
 * Builds the Compose settings screens for address books mirrored into the device's contact store,
 * and lets the user stop such a mirror. DavDeviceContactConfiguredSettings loads this setup's
 * contact bindings from the binding journal and, for a local repository, the books that may still
 * be activated. It reloads whenever the journal or the address-book revision changes, then renders
 * one entry per unbound book and one management block per binding. Each management block keeps its
 * own busy, error and confirmation state and sends the user's stop choice through the private stop
 * function. That function asks for contacts permission before a delete, calls
 * DavDeviceContactManagement.stop with the binding's generation, and turns any failure into error
 * text.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.contactOwnedSetup
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.matchesContactCollection
import de.teltedex.caldavmail.domain.permitsDeviceContactDirection

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Strips the " (id)" suffix that ends the native account name, so "Work (7)" with id 7 becomes
 * "Work"; a name without that exact suffix is returned unchanged.
 */
fun DavDeviceBinding.contactBookName(): String =
    nativeAccountName.removeSuffix(" ($id)")

@Composable
fun DavDeviceContactOrigin(book: AddressBook) {
    // A book without a source shows an empty URL line and no username row.
    DavDeviceContactOrigin(book.name, book.source?.url.orEmpty(), book.source?.username)
}

@Composable
fun DavDeviceContactOrigin(binding: DavDeviceBinding) {
    val setup = binding.contactOwnedSetup()
    // For a binding, the shown URL is the source collection id, and the username comes from the
    // owned setup, which may be null.
    DavDeviceContactOrigin(binding.contactBookName(), binding.source.collectionId, setup?.username)
}

@Composable
private fun DavDeviceContactOrigin(name: String, url: String, username: String?) {
    Text(name, style = MaterialTheme.typography.titleSmall)
    Text(url, style = MaterialTheme.typography.bodySmall)
    // The username row is left out when it is null or blank.
    if (!username.isNullOrBlank()) {
        Text("${tr("account.username")}: $username", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun DavDeviceContactConfiguredSettings(
    book: BookSelection? = null,
    localBooks: Boolean = false,
) {
    // The containers, journal and fallback repository are remembered for the life of this
    // composition. With no device key, or no address-book support, nothing is rendered at all.
    val containers = remember { defaultDavDeviceContainers() }
    val device = containers.deviceKey ?: return
    if (!containers.supports(DavDeviceKind.ADDRESS_BOOK)) return
    // A selection brings its own repository; without one, the default repository is used.
    val repository = book?.repository ?: remember { defaultAddressBookRepository() }
    val scope = rememberCoroutineScope()
    val journal = remember { defaultDavDeviceBindings() }
    val revision by journal.changes.collectAsState()
    val bookRevision by addressBookRevision.collectAsState()
    val bookKey = book?.key
    // List and failure state are keyed by the selected book, so switching the selection clears
    // stale results before the new load finishes.
    var bindings by remember(bookKey) { mutableStateOf(emptyList<DavDeviceBinding>()) }
    var deviceBooks by remember(bookKey, localBooks) { mutableStateOf(emptyList<AddressBook>()) }
    var failed by remember(bookKey) { mutableStateOf(false) }
    // Any change to the device, the journal revision, the book revision or the selection cancels
    // the running load and starts a new one.
    LaunchedEffect(device, revision, bookRevision, bookKey, localBooks) {
        try {
            // Contact bindings owned by this setup; with a selection, only those of the selected book
            bindings = journal.list(device).filter { binding ->
                val setup = if (binding.source.kind == DavDeviceKind.ADDRESS_BOOK) binding.contactOwnedSetup() else null
                // A detached binding may already have lost its book id link, so it still counts
                // for the selected book when its collection matches that book.
                setup != null &&
                    (book == null ||
                        setup.repositoryScope == book.repository.scope &&
                        (setup.bookId == book.book.id ||
                            binding.phase == DavDevicePhase.DETACHED &&
                            binding.matchesContactCollection(book.book)))
            }
            // Activation candidates are listed only in the settings flow (localBooks false) and
            // only for the repository whose scope is "local". A candidate must allow
            // DAV-to-device. With scope "local" and no selection, every such book qualifies; with
            // a selection, at most that one book does.
            deviceBooks = if (localBooks || repository.scope != "local") emptyList()
            else repository.books().filter {
                (book == null || it.id == book.book.id) &&
                    it.permitsDeviceContactDirection(DavDeviceDirection.DAV_TO_DEVICE)
            }
            // A successful load clears an earlier failure.
            failed = false
        } catch (error: CancellationException) {
            // Coroutine cancellation uses this exception type, so it is rethrown; a restart caused
            // by a key change is therefore not shown as a failure.
            throw error
        } catch (e: Exception) {
            // On failure the previous lists stay in state, but the content below hides them while
            // failed is set.
            failed = true
        }
    }
    // With nothing to list and no failure, not even the disclosure header is shown.
    if (bindings.isEmpty() && deviceBooks.isEmpty() && !failed) return
    // A book that already matches a binding's collection is dropped from the activation entries,
    // so each collection appears either as a binding or as a candidate, never both.
    val content: @Composable () -> Unit = {
        if (failed) {
            Text(tr("dav_device.failure"), color = MaterialTheme.colorScheme.error)
        }
        val visibleBooks = if (failed) emptyList() else deviceBooks
            .filter { candidate -> bindings.none { it.matchesContactCollection(candidate) } }
        visibleBooks.forEach { configuredBook ->
            key(configuredBook.id) {
                // Keying by book id keeps each entry's remembered state attached to its book while
                // the list changes.
                DavDeviceContactActivationEntry(configuredBook, repository, journal, containers, device, scope)
            }
        }
        val visibleBindings = if (failed) emptyList() else bindings
        visibleBindings.forEach { binding ->
            key(binding.id) { DavDeviceContactManagementSettings(binding, journal, containers, device) }
        }
    }
    // In the local-books flow the entries render inline. Otherwise they sit in a disclosure whose
    // key is the selection key plus ":device", or a fixed key when nothing is selected.
    if (localBooks) {
        content()
    } else {
        SettingsDisclosure(book?.key?.plus(":device")
            ?: "contacts.device_configured", tr("contacts.device_configured")) { content() }
    }
}

/**
 * Renders one radio row per stop action, all disabled while busy. KEEP gets the keep text and
 * every other entry gets the delete text.
 */
@Composable
fun DavDeviceContactRemovalChoices(
    binding: DavDeviceBinding,
    action: DavDeviceStopAction,
    busy: Boolean,
    onChoose: (DavDeviceStopAction) -> Unit,
) {
    DavDeviceContactOrigin(binding)
    Text(tr("contacts.device_stop_explanation"), style = MaterialTheme.typography.bodySmall)
    DavDeviceStopAction.entries.forEach { choice ->
        Row(verticalAlignment = Alignment.Top) {
            RadioButton(
                selected = action == choice,
                onClick = remember(onChoose, choice) { { onChoose(choice) } },
                enabled = !busy,
            )
            // The top padding lines the text up with the radio button, which is top-aligned in the
            // row.
            Text(
                tr(
                    if (choice == DavDeviceStopAction.KEEP) "contacts.device_stop_keep"
                    else "contacts.device_stop_delete",
                ),
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 12.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Confirm is enabled only when ready and not busy; outside taps and Cancel are ignored while busy,
 * so an in-flight removal cannot be dismissed.
 */
@Composable
fun CardDavAccountRemovalDialog(
    book: AddressBook,
    binding: DavDeviceBinding?,
    action: DavDeviceStopAction,
    ready: Boolean,
    busy: Boolean,
    error: String?,
    onChoose: (DavDeviceStopAction) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = remember(busy, onDismiss) { { if (!busy) onDismiss() } },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = ready && !busy) { Text(tr("common.remove")) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text(tr("common.cancel")) } },
        title = { Text(tr("contacts.remove_carddav")) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Without a device binding, the message names the book and depends on whether it
                // is synchronized. With a binding, only the name is shown, followed by the stop
                // choices.
                if (binding == null) {
                    Text(
                        tr(
                            if (book.synchronized) "contacts.remove_carddav_synced"
                            else "contacts.remove_carddav_local",
                            "name" to book.name,
                        ),
                    )
                } else {
                    Text(book.name, style = MaterialTheme.typography.titleSmall)
                }
                if (binding != null) {
                    DavDeviceContactRemovalChoices(binding, action, busy, onChoose)
                }
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

/**
 * Builds the management object once per device, wiring the same journal, device and repository
 * into both it and its controller.
 */
@Composable
private fun DavDeviceContactManagementSettings(
    binding: DavDeviceBinding,
    journal: EncryptedDavDeviceBindings,
    containers: DavDeviceContainers,
    device: String,
) {
    val repository = remember { defaultAddressBookRepository() }
    val management = remember(device) {
        DavDeviceContactManagement(
            journal,
            device,
            repository,
            DavDeviceContactController(journal, device, repository, defaultAddressBookGateway()),
            containers,
        )
    }
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // All three states are keyed by the binding id, so they reset when this slot shows a different
    // binding.
    var busy by remember(binding.id) { mutableStateOf(false) }
    var error by remember(binding.id) { mutableStateOf<String?>(null) }
    // Holds the binding as it was when the dialog opened; it is compared with the current binding
    // to detect changes.
    var confirmation by remember(binding.id) { mutableStateOf<DavDeviceBinding?>(null) }
    val name = binding.nativeAccountName
    val manage = remember(binding) { { confirmation = binding } }
    // Resuming repeats the stop with the action already recorded on the binding, which must be
    // non-null. The resume button appears only in the STOPPING phase.
    val resume = remember(binding, busy, scope, name, containers, management, i18n) {
        {
            stop(
                scope,
                { busy },
                { busy = it },
                { error = it },
                containers,
                i18n,
                management,
                name,
                { confirmation = it },
                binding,
                requireNotNull(binding.stopAction),
            )
        }
    }
    DavDeviceContactManagementControls(binding, busy, error, manage, resume)
    // The reconnect settings share this busy flag, so a stop and a reconnect cannot run at the
    // same time from this block.
    DavDeviceContactReconnectSettings(binding, journal, containers, device, repository, busy) { busy = it }
    confirmation?.let { selected ->
        fun stopBinding(action: DavDeviceStopAction) = stop(
            scope,
            { busy },
            { busy = it },
            { error = it },
            containers,
            i18n,
            management,
            name,
            { confirmation = it },
            selected,
            action,
        )
        // Stale when the binding's generation moved on after the dialog opened; for example,
        // snapshot generation 3 and current generation 4. Both action buttons are then disabled,
        // and any stop passes the snapshot's generation.
        DavDeviceContactStopDialog(
            binding = selected,
            busy = busy,
            error = error,
            stale = binding.generation != selected.generation,
            onDismiss = remember(busy) { { if (!busy) confirmation = null } },
            onChoose = remember(selected, scope, containers, i18n, management, name) {
                { action: DavDeviceStopAction -> stopBinding(action) }
            },
        )
    }
}

/**
 * Shows where the binding comes from, its sync direction and its phase, with a resume button only
 * while a stop is pending. Every button is disabled while busy.
 */
@Composable
fun DavDeviceContactManagementControls(
    binding: DavDeviceBinding,
    busy: Boolean,
    error: String?,
    onManage: () -> Unit,
    onResume: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        DavDeviceContactOrigin(binding)
        Text(
            tr(davDeviceDirectionLabel(binding.direction, DavDeviceKind.ADDRESS_BOOK)),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            tr(
                when {
                    // DETACHED and STOPPING get their own status text; every other phase reads as
                    // connected.
                    binding.phase == DavDevicePhase.DETACHED -> "contacts.device_retained"
                    binding.phase == DavDevicePhase.STOPPING -> "contacts.device_stop_pending"
                    else -> "contacts.device_connected"
                },
            ),
        )
        if (binding.phase == DavDevicePhase.STOPPING) {
            TextButton(onResume, enabled = !busy) { Text(tr("contacts.device_stop_resume")) }
        }
        TextButton(onManage, enabled = !busy) { Text(tr("contacts.device_manage")) }
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
fun DavDeviceContactStopDialog(
    binding: DavDeviceBinding,
    busy: Boolean,
    error: String?,
    stale: Boolean,
    onDismiss: () -> Unit,
    onChoose: (DavDeviceStopAction) -> Unit,
) {
    AlertDialog(
        onDismissRequest = remember(busy, onDismiss) { { if (!busy) onDismiss() } },
        confirmButton = {
            Column {
                // Keeping is offered only while the device data has not been released for deletion
                if (binding.phase != DavDevicePhase.DETACHED &&
                    (binding.phase != DavDevicePhase.STOPPING || binding.stopAction != DavDeviceStopAction.DELETE)
                ) {
                    // For example, STOPPING with KEEP still offers keep, while STOPPING with
                    // DELETE or any DETACHED binding offers only delete.
                    val keep = remember(onChoose) { { onChoose(DavDeviceStopAction.KEEP) } }
                    TextButton(keep, enabled = !busy && !stale) to@{
                        Text(tr("contacts.device_stop_keep"))
                    }
                }
                // Delete is offered in every phase.
                val delete = remember(onChoose) { { onChoose(DavDeviceStopAction.DELETE) } }
                TextButton(delete, enabled = !busy && !stale) to@{
                    Text(tr("contacts.device_stop_delete"))
                }
            }
        },
        dismissButton = {
            TextButton(onDismiss, enabled = !busy) { Text(tr("common.cancel")) }
        },
        title = { Text(tr("contacts.device_stop")) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DavDeviceContactOrigin(binding)
                Text(tr("contacts.device_stop_explanation"))
                // Tells the user why the buttons are disabled when the binding changed after the
                // dialog opened.
                if (stale) Text(tr("contacts.source_conflict_changed"), color = MaterialTheme.colorScheme.error)
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

/**
 * Runs one stop attempt in the given scope and reports the outcome only through the callbacks.
 */
private fun stop(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    containers: DavDeviceContainers,
    i18n: MorgaI18n,
    management: DavDeviceContactManagement,
    name: String,
    closeDialog: (DavDeviceBinding?) -> Unit,
    selected: DavDeviceBinding,
    action: DavDeviceStopAction,
) {
    // Busy is checked and set before launching, so a second tap before the coroutine starts
    // returns here instead of launching twice.
    if (busy()) return
    setBusy(true)
    setError(null)
    scope.launch {
        try {
            // Deleting device contacts needs contacts permission. If the request is refused, the
            // error is shown and the dialog closes without calling management.
            if (action == DavDeviceStopAction.DELETE && !containers.hasPermission(DavDeviceKind.ADDRESS_BOOK)) {
                if (!containers.requestPermission(DavDeviceKind.ADDRESS_BOOK)) {
                    setError(i18n.text("dav_device.permission"))
                    closeDialog(null)
                    return@launch
                }
            }
            // The backup name is the localized template filled with the account name. The flag is
            // true only for DELETE, and the generation lets management act on the binding as the
            // user saw it.
            if (!management.stop(
                    selected.id,
                    action,
                    i18n.text("contacts.device_backup_name", mapOf("name" to name)),
                    action == DavDeviceStopAction.DELETE,
                    selected.generation,
                )
            ) {
                // A false result is shown as a pending-bridge message, yet the dialog still
                // closes, because the call itself did not throw.
                setError(i18n.text("contacts.device_bridge_pending"))
            }
            closeDialog(null)
        } catch (error: CancellationException) {
            // Cancellation is passed through untouched so the scope can finish cancelling.
            throw error
        } catch (error: Exception) {
            // Other errors become localized text, and the dialog stays open so the user can try
            // again.
            setError(contactSyncError(error, i18n))
        } finally {
            // Busy is cleared on every path, including the early return after a refused
            // permission.
            setBusy(false)
        }
    }
}
