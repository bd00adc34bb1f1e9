/*
 * Renders a settings section that lists the device's local contact books and lets the user delete
 * the contacts of a writable one through a two-step confirm dialog. The composable keeps all UI
 * state in remembered MutableState values and passes them to the plain functions load, refresh,
 * inspect and remove. Those functions launch coroutines on the composition scope and write their
 * results back into that state. Deletion follows a fixed order: inspect selects a source and
 * fetches a review, the dialog shows its count, and remove deletes only the review still shown,
 * then reloads the list. A shared busy flag serializes the actions, since refresh, inspect and
 * remove each return at once while it is set.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactBookDeletionReview
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.contactAccountParts
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.supportsBookContactDeletion
import de.teltedex.caldavmail.domain.isDavDeviceContactSource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws nothing when defaultDeviceAddressBook yields null. The deletion dialog is composed after
 * the disclosure whenever selected is non-null, so setting selected opens it and clearing selected
 * closes it.
 */
@Composable
fun DeviceContactBookManagementSettings() {
    val device = remember { defaultDeviceAddressBook() } ?: return
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val sources = remember { mutableStateOf(emptyList<DeviceContactSource>()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // Non-null while the deletion dialog is open; inspect sets it, and a dismiss or a successful
    // remove clears it.
    val selected = remember { mutableStateOf<DeviceContactSource?>(null) }
    // Review of the selected source. It stays null until inspect finishes and is reset to null
    // when each inspect starts and on any remove failure.
    val review = remember { mutableStateOf<DeviceContactBookDeletionReview?>(null) }
    // Kept apart from error so that inspect and remove failures appear inside the dialog rather
    // than under the list.
    val dialogError = remember { mutableStateOf<String?>(null) }
    // Seeded synchronously so the button label is correct on the first frame; load re-reads it on
    // every load.
    val readPermission = remember { mutableStateOf(device.hasLinkedReadPermission()) }
    SettingsDisclosure(
        "contacts.device_books_management",
        tr("contacts.local_sources_heading"),
    ) {
            DavDeviceContactConfiguredSettings(localBooks = true)
            // Keyed on the remembered device, so it runs each time this content enters
            // composition. It only checks the existing permission, unlike refresh, which requests
            // it.
            LaunchedEffect(device) {
                try {
                    load(device, readPermission, sources)
                } catch (cause: CancellationException) {
                    // Rethrown so that leaving composition stops the load instead of showing the
                    // cancellation as an error.
                    throw cause
                } catch (cause: Exception) {
                    error.value = contactSyncError(cause, i18n)
                }
            }
            TextButton(
                onClick = {
                    refresh(
                        scope,
                        busy,
                        error,
                        status,
                        device,
                        i18n,
                        readPermission,
                        sources,
                    )
                },
                enabled = !busy.value,
            ) {
                // Without read permission the same button asks for access, because refresh
                // requests permission before loading.
                Text(
                    if (readPermission.value) {
                        tr("contacts.refresh")
                    } else {
                        tr("contacts.linked_source_allow_access")
                    },
                )
            }
            if (busy.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            status.value?.let { Text(it) }
            sources.value.forEach { source ->
                key(source.key) {
                    // A blank label falls back to the phone storage text. The second entry of
                    // contactAccountParts, when present and non-blank, is shown as the username.
                    SettingsSourceActionRow(
                        content = {
                            Text(source.label.ifBlank { tr("contacts.phone_storage") })
                            source.contactAccountParts()?.get(1)?.takeIf { it.isNotBlank() }?.let { username ->
                                Text(
                                    "${tr("account.username")}: $username",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        },
                        action = {
                            if (source.canCreate && source.supportsBookContactDeletion) {
                                // Offered only when the source both allows creation and supports
                                // book contact deletion. Pressing it sets selected at once, so the
                                // dialog opens while the review is still loading.
                                OutlinedButton(
                                    enabled = !busy.value,
                                    onClick = {
                                        inspect(
                                            scope,
                                            busy,
                                            selected,
                                            review,
                                            dialogError,
                                            status,
                                            device,
                                            i18n,
                                            source,
                                        )
                                    },
                                ) { Text(tr("contacts.device_book_delete")) }
                            } else {
                                // Every other source only gets a read-only note and no action.
                                Text(
                                    tr("contacts.device_book_read_only"),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        },
                    )
                }
            }
    }
    // Returning here skips only the dialog; the disclosure above has already been composed.
    val selectedSource = selected.value ?: return
    // onReview reruns inspect on the same source. This is how the user retries after a failed
    // review, because a failed inspect leaves review null.
    DeviceContactBookDeletionDialog(
        source = selectedSource,
        review = review.value,
        busy = busy.value,
        error = dialogError.value,
        onReview = {
            inspect(
                scope,
                busy,
                selected,
                review,
                dialogError,
                status,
                device,
                i18n,
                selectedSource,
            )
        },
        onDismiss = {
            if (!busy.value) {
                // All three values are cleared together so that reopening starts with no stale
                // review or error; nothing happens while busy, so the dialog cannot close while
                // inspect or remove is running.
                selected.value = null
                review.value = null
                dialogError.value = null
            }
        },
        onDelete = {
            review.value?.let { current ->
                remove(
                    scope,
                    busy,
                    review,
                    dialogError,
                    device,
                    i18n,
                    selected,
                    status,
                    readPermission,
                    sources,
                    current,
                )
            }
        },
    )
}

/**
 * Stateless dialog driven entirely by its parameters; it chooses between a review button and a
 * delete button based on review and busy.
 */
@Composable
fun DeviceContactBookDeletionDialog(
    source: DeviceContactSource,
    review: DeviceContactBookDeletionReview?,
    busy: Boolean,
    error: String?,
    onReview: () -> Unit,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    // Both an outside dismissal and the cancel button are blocked while busy.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr("contacts.device_book_delete")) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    source.label.ifBlank { tr("contacts.phone_storage") },
                    style = MaterialTheme.typography.titleSmall,
                )
                source.contactAccountParts()?.get(1)?.takeIf { it.isNotBlank() }?.let { username ->
                    Text("${tr("account.username")}: $username")
                }
                review?.let {
                    // The confirm text shows the number of contacts the review found.
                    Text(tr("contacts.device_book_confirm", "count" to it.count))
                }
                Text(
                    tr("contacts.device_book_sync_warning"),
                    color = MaterialTheme.colorScheme.error,
                )
                Text(
                    tr("contacts.device_book_account_remains"),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The read-only note appears only when there is something to delete that cannot be
                // deleted; for example, count 3 with canDelete false shows it, while count 0 does
                // not.
                if (review != null && review.count > 0 && !review.canDelete) {
                    Text(tr("contacts.device_book_read_only"))
                }
                if (busy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            // Without a review yet, the first press only inspects the book
            if (review == null && !busy) {
                TextButton(onClick = onReview) {
                    Text(tr("contacts.device_book_delete"))
                }
            } else {
                // While inspect runs, review is null but busy is true, so this disabled delete
                // button is shown. It becomes enabled only once a review with canDelete true
                // arrives. If inspect fails, busy drops with review still null, and the branch
                // above turns it back into a review button.
                TextButton(
                    onClick = onDelete,
                    enabled = !busy && review?.canDelete == true,
                ) { Text(tr("contacts.device_book_delete")) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(tr("preset.cancel"))
            }
        },
    )
}

/**
 * Re-reads the permission first; without it the list is emptied rather than left stale. DAV device
 * sources are filtered out, so only other local books are listed.
 */
internal suspend fun load(
    device: DeviceAddressBook,
    readPermission: MutableState<Boolean>,
    sources: MutableState<List<DeviceContactSource>>,
) {
    readPermission.value = device.hasLinkedReadPermission()
    if (!readPermission.value) {
        sources.value = emptyList()
        return
    }
    sources.value = device.managementSources().filterNot { it.isDavDeviceContactSource }
}

/**
 * Clears both messages before starting so that a new attempt never shows an old error or status
 * next to its own.
 */
private fun refresh(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    device: DeviceAddressBook,
    i18n: MorgaI18n,
    readPermission: MutableState<Boolean>,
    sources: MutableState<List<DeviceContactSource>>,
) {
    if (busy.value) return
    busy.value = true
    error.value = null
    status.value = null
    scope.launch {
        try {
            if (!device.requestPermission()) {
                error.value = i18n.text("contacts.linked_source_permission")
                // Returning from the launch still runs the finally block, so busy is reset after a
                // denied permission too.
                return@launch
            }
            load(device, readPermission, sources)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error.value = contactSyncError(cause, i18n)
        } finally {
            busy.value = false
        }
    }
}

/**
 * Sets selected before launching, which opens the dialog immediately. The old review and dialog
 * error are cleared so that the dialog cannot show a count from a previous source while the new
 * review loads.
 */
private fun inspect(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    selected: MutableState<DeviceContactSource?>,
    review: MutableState<DeviceContactBookDeletionReview?>,
    dialogError: MutableState<String?>,
    status: MutableState<String?>,
    device: DeviceAddressBook,
    i18n: MorgaI18n,
    source: DeviceContactSource,
) {
    if (busy.value) return
    selected.value = source
    review.value = null
    dialogError.value = null
    busy.value = true
    status.value = null
    scope.launch {
        try {
            // Only a successful review is stored; on failure review stays null and the error is
            // shown in the dialog.
            review.value = device.reviewBookContactDeletion(source)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            dialogError.value = contactSyncError(cause, i18n)
        } finally {
            busy.value = false
        }
    }
}

private fun remove(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    review: MutableState<DeviceContactBookDeletionReview?>,
    dialogError: MutableState<String?>,
    device: DeviceAddressBook,
    i18n: MorgaI18n,
    selected: MutableState<DeviceContactSource?>,
    status: MutableState<String?>,
    readPermission: MutableState<Boolean>,
    sources: MutableState<List<DeviceContactSource>>,
    current: DeviceContactBookDeletionReview,
) {
    // Only delete what the currently shown review describes
    if (busy.value || current != review.value) return
    // dialogError is cleared, but review is kept, so the count stays visible while deletion runs.
    busy.value = true
    dialogError.value = null
    scope.launch {
        try {
            // Write permission is requested only at delete time. A denial is turned into an
            // exception so that it takes the same catch path as other failures and is shown
            // through contactSyncError.
            if (!device.requestTransferWritePermission()) {
                throw IllegalStateException("contacts.linked_source_permission")
            }
            // Deletes exactly what the reviewed snapshot describes, not a fresh view of the
            // source.
            device.deleteBookContacts(current)
            review.value = null
            // Clearing selected closes the dialog, so the outcome is reported through status under
            // the list instead.
            selected.value = null
            status.value = i18n.text(
                "contacts.device_book_deleted",
                mapOf("count" to current.count),
            )
            // Reloads so that the list reflects the book after deletion.
            load(device, readPermission, sources)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Dropping the review turns the confirm button back into the review button, so the
            // user must re-inspect before trying to delete again.
            review.value = null
            dialogError.value = contactSyncError(cause, i18n)
        } finally {
            busy.value = false
        }
    }
}
