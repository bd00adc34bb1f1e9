/*
 * Shows the device-contact section of a binding's settings and picks its controls from the binding
 * phase: retry while PREPARING or SEEDING, disconnect and direction change while ACTIVE, and
 * reconnect to an address book while DETACHED. Every button goes through act, which marks the
 * screen busy through onBusy, runs the work in the composition scope and turns failures into the
 * error text. Reconnect and direction change first store a plan from DavDeviceContactReconnect,
 * which opens DavDeviceContactReconnectDialog; confirming applies the plan and synchronizes
 * through the controller. Recovery conflicts come from the controller's shared recoveryStates flow
 * and are reviewed against the active book.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.AddressBookSourceConflict
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactActivation
import de.teltedex.caldavmail.domain.DavDeviceContactConnection
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect
import de.teltedex.caldavmail.domain.DavDeviceContactReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceContactRecoveryChoice
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.contactSetup
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.pendingContactConnection
import de.teltedex.caldavmail.domain.operationalBooks
import de.teltedex.caldavmail.domain.permitsDeviceContactDirection

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Local state (books, selection, direction, plan, error) and the reconnect and controller objects
 * are keyed on binding.id, so moving to another binding starts fresh, while a new revision of the
 * same binding keeps them.
 */
@Composable
fun DavDeviceContactReconnectSettings(
    binding: DavDeviceBinding,
    journal: EncryptedDavDeviceBindings,
    containers: DavDeviceContainers,
    device: String,
    repository: AddressBookRepository,
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the composable leaves the
    // composition, so act's work does not outlive the screen.
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // Remembered without a key, so the same gateway is reused even when binding.id changes.
    val gateway = remember { defaultAddressBookGateway() }
    val reconnect =
        remember(binding.id) { DavDeviceContactReconnect(journal, device, repository, gateway) }
    val controller =
        remember(binding.id) { DavDeviceContactController(journal, device, repository, gateway) }
    val bookRevision by addressBookRevision.collectAsState()
    // A map shared across screens from binding id to pending recoveries; it is read below through
    // recoveries[binding.id].
    val recoveries by DavDeviceContactController.recoveryStates.collectAsState()
    val books = remember(binding.id) { mutableStateOf<List<AddressBook>>(emptyList()) }
    // Starts blank and is filled from the contact setup's book once the effect below runs.
    val selected = remember(binding.id) { mutableStateOf("") }
    // Holds the user's pending choice; it is not reset when binding.revision changes, only when
    // binding.id does.
    val direction = remember(binding.id) { mutableStateOf(binding.direction) }
    val plan = remember(binding.id) { mutableStateOf<DavDeviceContactReconnectPlan?>(null) }
    val error = remember(binding.id) { mutableStateOf<String?>(null) }
    // Reloads the books when the address-book revision or the binding changes; the book from the
    // setup is copied only into a blank selection, so a radio choice the user already made is
    // kept.
    LaunchedEffect(bookRevision, binding.id, binding.revision) {
        books.value = repository.operationalBooks()
        val contactSetup = binding.contactSetup()
        if (selected.value.isBlank() && contactSetup != null) {
            selected.value = contactSetup.bookId
        }
    }

    // Runs the block in the background while the settings are marked busy; failures become the error text.
    fun act(block: suspend () -> Unit) {
        // busy is the value captured at this composition, so a second click made before the parent
        // recomposes can still pass this check.
        if (busy) return
        onBusy(true)
        // Clears the previous message so that an earlier failure is not shown beside a new
        // attempt.
        error.value = null
        scope.launch {
            try {
                block()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error.value = contactSyncError(failure, i18n)
            } finally {
                // Runs after success, failure, cancellation or an early return@act, so busy is
                // always released.
                onBusy(false)
            }
        }
    }

    // Short-circuits: the request is made only when the permission is not already held, and false
    // means the user refused.
    suspend fun permission(): Boolean =
        containers.hasPermission(DavDeviceKind.ADDRESS_BOOK) ||
            containers.requestPermission(DavDeviceKind.ADDRESS_BOOK)

    suspend fun resolve(target: ContactSourceConflictTarget, choice: DavDeviceContactRecoveryChoice) {
        onBusy(true)
        try {
            controller.resolveRecovery(requireNotNull(target.recovery), choice)
            controller.synchronize(binding.id)
        } finally {
            onBusy(false)
        }
    }
    // Null when the binding has no contact setup, when the books have not loaded yet, or when no
    // single loaded book has that id.
    val activeBook = books.value.singleOrNull { it.id == binding.contactSetup()?.bookId }
    if (binding.phase in setOf(DavDevicePhase.PREPARING, DavDevicePhase.SEEDING))
        Text(
            tr("contacts.device_setup_pending"),
        )
    if (binding.phase in setOf(DavDevicePhase.PREPARING, DavDevicePhase.SEEDING))
        TextButton(
            onClick = {
                act {
                    // With a contact setup present, a retry re-checks safety and then
                    // synchronizes (with contact permission). Without one, setup restarts through
                    // activation, which needs contact permission first.
                    if (binding.contactSetup() != null) {
                        // A non-null safety failure is shown as the error and synchronization is
                        // skipped; otherwise synchronization runs and may ask for permission
                        // itself.
                        val failure = controller.safetyFailure(containers, binding)
                        if (failure != null) error.value = contactSyncError(failure, i18n) else synchronizeDavDeviceContacts(controller, binding, containers) { permission() }
                    } else {
                        // A refusal is written to the error state directly instead of being
                        // thrown; the text is the same one act would produce from a thrown
                        // exception.
                        if (!permission()) {
                            error.value =
                                contactSyncError(
                                    DavCalendarLinkException(
                                        "Device contact permission denied",
                                        DavCalendarLinkFailure.CONTACT_PERMISSION_DENIED,
                                    ),
                                    i18n,
                                )
                            return@act
                        }
                        // A new activation object is built for each retry, and resume restarts
                        // setup from the current binding.
                        DavDeviceContactActivation(journal, device, repository, gateway).resume(binding)
                    }
                }
            },
            enabled = !busy,
        ) {
            Text(tr("action.retry"))
        }
    if (binding.phase == DavDevicePhase.ACTIVE) {
        TextButton(
            onClick = {
                act {
                    controller.disconnect(binding, containers)
                }
            },
            enabled = !busy,
        ) {
            Text(tr("action.disconnect"))
        }
        // Direction change is offered only when the device containers support address books.
        if (containers.supports(DavDeviceKind.ADDRESS_BOOK)) {
            Text(tr("contacts.device_direction_change"), style = MaterialTheme.typography.titleSmall)
            DavDeviceContactDirectionChoices(
                activeBook,
                direction.value,
                busy,
            ) { direction.value = it }
            TextButton(
                onClick = {
                    act {
                        if (!permission()) {
                            throw DavCalendarLinkException(
                                "Device contact permission denied",
                                DavCalendarLinkFailure.CONTACT_PERMISSION_DENIED,
                            )
                        }
                        // The button is enabled only when activeBook was non-null at composition,
                        // and the stored plan opens the confirmation dialog.
                        plan.value = reconnect.prepareRemapping(binding, requireNotNull(activeBook), direction.value)
                    }
                },
                enabled =
                    !busy &&
                        direction.value != binding.direction &&
                        activeBook != null &&
                        activeBook.permitsDeviceContactDirection(direction.value),
            ) {
                Text(tr("contacts.device_direction_change"))
            }
        }
    }
    if (binding.phase == DavDevicePhase.DETACHED) {
        // No pending connection means no reconnect is in progress, so the user picks a target
        // book; otherwise the pending one can be retried or cancelled.
        if (binding.pendingContactConnection() == null) {
            Text(
                tr("contacts.device_reconnect"),
                style = MaterialTheme.typography.titleSmall,
            )
            if (books.value.isEmpty()) Text(tr("contacts.device_reconnect_add_account"))
            books.value.forEach { book ->
                Row {
                    RadioButton(
                        selected = selected.value == book.id,
                        onClick = { selected.value = book.id },
                        enabled = !busy,
                    )
                    Text(
                        book.name,
                        Modifier.weight(1f).padding(top = 12.dp),
                    )
                }
            }
            // Null when the selection is blank or does not match exactly one loaded book, which
            // disables the reconnect button.
            val selectedTarget = books.value.singleOrNull { it.id == selected.value }
            DavDeviceContactDirectionChoices(
                selectedTarget,
                direction.value,
                busy,
            ) { direction.value = it }
            TextButton(
                onClick = {
                    act {
                        if (!permission()) {
                            throw DavCalendarLinkException(
                                "Device contact permission denied",
                                DavCalendarLinkFailure.CONTACT_PERMISSION_DENIED,
                            )
                        }
                        // prepare receives the selected book id rather than the book, and the plan
                        // it returns opens the dialog.
                        plan.value =
                            reconnect.prepare(
                                binding,
                                selected.value,
                                direction.value,
                            )
                    }
                },
                enabled = !busy && selectedTarget?.let { it.permitsDeviceContactDirection(direction.value) } == true,
            ) {
                Text(tr("action.reconnect"))
            }
        } else {
            Text(tr("contacts.device_reconnect_pending"))
            TextButton(
                onClick = {
                    act {
                        resumeAndSynchronizeDavDeviceContacts(reconnect, binding, controller)
                    }
                },
                enabled = !busy,
            ) {
                Text(tr("action.retry"))
            }
            TextButton(
                onClick = {
                    act { cancelDavDeviceContactReconnect(reconnect, binding) }
                },
                enabled = !busy,
            ) {
                Text(tr("action.cancel"))
            }
        }
    }
    // Conflicts are listed only when the active book is known, otherwise an empty list is passed;
    // each one uses the device proposal when present and the device card otherwise.
    ContactSourceConflictReview(
        targets =
            activeBook?.let { book ->
                recoveries[binding.id].orEmpty().map { recovery ->
                    ContactSourceConflictTarget(
                        selection = BookSelection(repository, book),
                        conflict =
                            AddressBookSourceConflict(
                                recovery.operation.entityKey,
                                recovery.deviceProposal ?: recovery.deviceCard,
                                recovery.source,
                            ),
                        recovery = recovery,
                    )
                }
            } ?: emptyList(),
        busy = busy,
        // Keeping the source copy (onResolve with true) imports it through the controller.
        onResolveSaved = { target -> resolveSavedConflict(onBusy, controller, binding, target) },
        onResolve = { target, source -> resolveChosenConflict(onBusy, controller, binding, target, source) },
    )
    // While a plan exists, errors are shown inside the dialog, and the message below the controls
    // is hidden.
    plan.value?.let { current ->
        val message = error.value
        DavDeviceContactReconnectDialog(
            plan = current,
            busy = busy,
            error = message,
            stale = binding.revision != current.binding.revision,
            onDismiss = {
                if (!busy) {
                    plan.value = null
                    error.value = null
                }
            },
            onConfirm = {
                act {
                    // The plan is cleared only after confirming and synchronizing both succeed, so
                    // on failure the dialog stays open and shows the error.
                    reconnect.confirm(current, containers)
                    controller.synchronize(binding.id)
                    plan.value = null
                }
            },
        )
    }
    // Shown only when no dialog is open, so an error is never shown twice.
    error.value?.takeIf { plan.value == null }?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * Asks the user to confirm a reconnect or direction-change plan: it lists the binding's book, the
 * target book with its source URL and username, and the new direction, and counts items that stay
 * unchanged against those that need a choice; confirming is blocked while busy or when the plan is
 * stale.
 */
@Composable
fun DavDeviceContactReconnectDialog(
    plan: DavDeviceContactReconnectPlan,
    busy: Boolean,
    error: String?,
    stale: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The operation's payload is decoded to read the directions; a non-null previous direction
    // marks a direction change and picks the title.
    val recoveryPlan = DavDeviceContactConnection.decode(plan.operation.payloadReference)
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy && !stale) {
                Text(tr("action.confirm"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(tr("action.cancel"))
            }
        },
        title = {
            Text(
                tr(
                    if (recoveryPlan.previousDirection != null) {
                        "contacts.device_direction_change"
                    } else {
                        "contacts.device_reconnect"
                    },
                ),
            )
        },
        text = {
            Column(
                Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    plan.binding.contactBookName(),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(plan.target.name)
                // Throws if the target book has no source, since its URL and username are required
                // here.
                Text(requireNotNull(plan.target.source).url)
                Text(
                    "${tr("account.username")}: ${requireNotNull(plan.target.source).username}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    tr(davDeviceDirectionLabel(recoveryPlan.direction, DavDeviceKind.ADDRESS_BOOK)),
                )
                Text(
                    tr("contacts.device_reconnect_explanation"),
                )
                // Items without an operation count as unchanged and the others as choices; for
                // example, 5 items with 2 operations give 3 unchanged and 2 choices.
                Text(
                    tr(
                        "contacts.device_reconnect_counts",
                        "unchanged" to plan.items.count { it.operation == null },
                        "choices" to plan.items.count { it.operation != null },
                    ),
                )
                // Warns that the binding changed after the plan was made, which is also why
                // confirming is disabled.
                if (stale) {
                    Text(
                        tr("contacts.source_conflict_changed"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}
