/*
 * Shows the locations a contact in a synchronized, source-less address book is linked to, and lets
 * the user include or exclude the contact at each one. One effect loads the linked locations from
 * the repository. A second effect then reads device contact sources for them. Both rerun when the
 * address book revision changes or the refresh counter is bumped. Toggles and retries go through
 * saveAndSync, which owns the shared saving flag. While that flag is set, loading pauses and the
 * controls are disabled.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.ContactLinkedLocation
import de.teltedex.caldavmail.domain.ContactSourceAvailability
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.readDeviceContactSources
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * AVAILABLE maps to null, so the availability line further down is left out for locations whose
 * source is usable.
 */
fun ContactSourceAvailability.messageKey(): String? = when (this) {
    ContactSourceAvailability.AVAILABLE -> null
    ContactSourceAvailability.OTHER_DEVICE -> "contacts.linked_source_other_device"
    ContactSourceAvailability.PERMISSION_REQUIRED -> "contacts.linked_source_permission"
    ContactSourceAvailability.UNAVAILABLE -> "contacts.linked_source_unavailable"
}

@Composable
internal fun ContactLinkedLocations(
    target: BookContact,
    cloud: MorgaCloudController,
    workspaceBusy: Boolean,
    onRefreshDeviceVariants: () -> Unit,
) {
    // Any other book makes the composable emit nothing at all.
    if (!target.selection.book.synchronized || target.selection.book.source != null) return
    val repository = target.selection.repository
    val bookId = target.selection.book.id
    val contactId = target.contact.id
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    // Remembered without keys; the null checks on device below decide whether refresh appears and
    // what the fallback source info reports.
    val device = remember { defaultDeviceAddressBook() }
    // Keyed on repository, book and contact so that switching contact resets the lists, errors and
    // counter; saving is unkeyed.
    val locations = remember(repository, bookId, contactId) {
        mutableStateOf<List<ContactLinkedLocation>>(emptyList())
    }
    val deviceSources = remember(repository, bookId, contactId) {
        mutableStateOf<DeviceContactSources?>(null)
    }
    val saving = remember { mutableStateOf(false) }
    val error = remember(repository, bookId, contactId) { mutableStateOf<String?>(null) }
    val loadError = remember(repository, bookId, contactId) { mutableStateOf<String?>(null) }
    // Each increment reruns both effects even when nothing else changed.
    val reloadRequest = remember(repository, bookId, contactId) { mutableIntStateOf(0) }
    val revision by addressBookRevision.collectAsState()
    // Saving is a key, so when a save ends (true to false) the list reloads. On failure the
    // previous locations stay and loadError is set; success clears it. Cancellation is rethrown so
    // a restarted effect is not shown as an error.
    LaunchedEffect(repository, bookId, contactId, workspaceBusy, saving.value, revision, reloadRequest.intValue) {
        if (workspaceBusy || saving.value) return@LaunchedEffect
        loadError.value = try {
            locations.value = repository.linkedContactLocations(bookId, contactId)
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            error.safeUiError()
        }
    }
    val checkingSources = remember(repository, bookId, contactId) { mutableStateOf(false) }
    // Keyed on the list of link ids, so a reload returning the same ids reruns this only through
    // revision or the counter.
    LaunchedEffect(locations.value.map { it.link.id }, revision, reloadRequest.intValue) {
        checkingSources.value = true
        // Cleared first so stale availability lines disappear while the check runs.
        deviceSources.value = null
        try {
            // Device sources are only read when the contact has linked locations.
            deviceSources.value = if (locations.value.isEmpty()) null else device.readDeviceContactSources()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // On a read failure the fallback reports device support based only on whether a device
            // address book exists.
            deviceSources.value = DeviceContactSources(supportsDeviceContacts = device != null)
        } finally {
            checkingSources.value = false
        }
    }
    // A load or save error keeps the section visible even with no locations.
    if (locations.value.isEmpty() && error.value == null && loadError.value == null) return
    Column {
        Text(i18n.text("contacts.linked_locations"), style = MaterialTheme.typography.labelLarge)
        loadError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        if (loadError.value != null || device != null) {
            // Bumps the reload counter and asks the caller to refresh device variants; disabled
            // while busy, saving or checking sources.
            TextButton(
                onClick = {
                    reloadRequest.intValue += 1
                    onRefreshDeviceVariants()
                },
                enabled = !workspaceBusy && !saving.value && !checkingSources.value,
            ) { Text(i18n.text("contacts.refresh")) }
        }
        locations.value.forEach { location ->
            val included = location.included && !location.conflicted
            // A conflicted location is drawn unchecked whatever its included flag, and it cannot
            // be changed, as with pending ones or a conflicted contact.
            val canChange = loadError.value == null && !location.conflicted && !location.pending && !target.contact.conflict && !workspaceBusy && !saving.value
            ListItem(
                headlineContent = { Text(location.displayLabel) },
                supportingContent = {
                    Column {
                        Text(
                            i18n.text(
                                if (location.link.bidirectional) "contacts.linked_location_bidirectional"
                                else "contacts.linked_source_import_only",
                            ),
                        )
                        // Cases are tried in order. For example, included with no confirmed
                        // entries gives unassigned, and not included with confirmed entries gives
                        // excluded.
                        Text(
                            i18n.text(
                                when {
                                    location.conflicted -> "contacts.linked_location_conflict"
                                    location.pending -> "contacts.linked_location_pending"
                                    included && location.confirmed.isEmpty() -> "contacts.linked_location_unassigned"
                                    included -> "contacts.linked_location_included"
                                    location.confirmed.isEmpty() -> "contacts.linked_location_skipped"
                                    else -> "contacts.linked_location_excluded"
                                },
                            ),
                            color = if (location.conflicted) MaterialTheme.colorScheme.error else LocalContentColor.current,
                        )
                        // Appears only after the sources have loaded, and only for an availability
                        // other than AVAILABLE.
                        deviceSources.value?.availability(location.link)?.messageKey()?.let {
                            Text(i18n.text(it))
                        }
                    }
                },
                leadingContent = { Checkbox(checked = included, onCheckedChange = null, enabled = canChange) },
                modifier = Modifier.toggleable(
                    value = included,
                    enabled = canChange,
                    role = Role.Checkbox,
                    onValueChange = { selected ->
                        saveAndSync(scope, saving, error, cloud, repository, i18n) {
                            // Receives the new checked value and runs inside saveAndSync, after
                            // the session check.
                            setLinkedLocationIncluded(repository, location, contactId, selected, i18n)
                        }
                    },
                ),
            )
        }
        // Retry passes no change, so it only runs synchronization again.
        if (locations.value.any { it.syncPending }) {
            Text(i18n.text("contacts.linked_location_sync_pending"), style = MaterialTheme.typography.bodySmall)
            TextButton({ saveAndSync(scope, saving, error, cloud, repository, i18n) }, enabled = !saving.value && !workspaceBusy) {
                Text(i18n.text("common.retry_sync"))
            }
        }
        // Shows save and sync failures; load failures use loadError above.
        error.value?.let { message ->
            Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Applies an optional change, then synchronizes the repository, all in one coroutine on the
 * composable's scope. Failures become a UI message in error.
 */
private fun saveAndSync(
    scope: CoroutineScope, saving: MutableState<Boolean>, error: MutableState<String?>,
    cloud: MorgaCloudController, repository: AddressBookRepository, i18n: MorgaI18n,
    change: (suspend () -> Unit)? = null,
) {
    // Set before launching so controls disable at once and the load effect pauses until the
    // finally block clears it.
    saving.value = true; error.value = null
    scope.launch {
        try {
            // Refuse to write when the signed-in account no longer owns this address book.
            val session = cloud.loadSavedSession()
            // A signed-in user id that differs from the repository scope aborts before any write,
            // with a localized message.
            if (session?.userId != repository.scope) throw IllegalStateException(i18n.text("contacts.exchange_account_changed"))
            // The change runs before synchronization so the sync includes it; if the change
            // throws, synchronization is skipped.
            change?.invoke(); cloud.synchronizeAddressBooks(repository)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Cancellation is rethrown above, so only real failures reach this message; saving is
            // then cleared in finally, which retriggers loading.
            error.value = failure.safeUiError()
        } finally { saving.value = false }
    }
}
