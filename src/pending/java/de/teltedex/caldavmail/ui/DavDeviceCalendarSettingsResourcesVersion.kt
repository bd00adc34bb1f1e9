/*
 * Shows and runs the device sync settings for one CalDAV calendar in Compose. The remembered
 * domain objects are keyed on the device and on a source built from the account key and calendar
 * URL, so a different calendar gets fresh objects and fresh UI state. The binding for that source
 * is reloaded each time the bindings change stream emits. Each asynchronous action sets busy,
 * clears action problems and reports non-cancellation errors through one shared failure key. The
 * activation dialog and the delete confirmation are driven by the local choice and deleting states
 * that the callbacks set.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceSource
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarConnectionSource
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import de.teltedex.caldavmail.generated.resources.Res
import de.teltedex.caldavmail.generated.resources.dav_device_delete
import de.teltedex.caldavmail.generated.resources.dav_device_delete_message
import de.teltedex.caldavmail.generated.resources.dav_device_diagnostic
import de.teltedex.caldavmail.generated.resources.universal_ok
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Device sync settings for one calendar: builds the remembered state (device source, binding lookup,
// sync status and problem list, dialog state) and wires the callbacks to the controls and the
// activation dialog.
@Composable
fun DavDeviceCalendarSettings(account: AccountDraft, calendar: CalendarCollection) {
    val containers = remember { defaultDavDeviceContainers() }
    // Both early returns render nothing, so on a platform without containers or without a device
    // key the section and its dialogs never appear.
    if (!containers.supported) return
    val device = containers.deviceKey ?: return
    // The account key and the URL are part of the key, so switching either builds a new source,
    // and every state remembered with source is reset.
    val source = remember(device, account.accountKey(), calendar.url) {
        DavDeviceSource(device, DavDeviceKind.CALENDAR, account.accountKey(), calendar.url)
    }
    val bindings = remember { defaultDavDeviceBindings() }
    val originals = remember { CalendarOriginalDocuments(platformSecureTextStorage()) }
    // Keyed on source, so the activation object is rebuilt together with the per-source state
    // below; the display name is read only when it is built.
    val activation = remember(source) {
        DavDeviceCalendarActivation(bindings, device, originals, displayName = calendar.displayName)
    }
    val management = remember(device) { DavDeviceCalendarManagement(bindings, device, containers) }
    val runtime = remember { defaultDavDeviceCalendarRuntime() }
    val changes by bindings.changes.collectAsState()
    val statuses by runtime.statuses.collectAsState()
    // The producer restarts whenever source or the change value differs, and until it assigns a
    // value the default state is used.
    val state by produceState(
        DeviceCalendarBindingState(),
        source,
        changes,
    ) {
        value = try {
            // Lists every binding of the device and filters locally instead of asking for one
            // source.
            val loaded = bindings.list(device)
            DeviceCalendarBindingState(
                source = source,
                binding = loaded.singleOrNull { binding -> binding.calendarConnectionSource() == source },
                loaded = true,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a restart caused by a new source or change cancels
            // the old load instead of storing a failed state.
            throw error
        } catch (_: Exception) {
            // A failed load never sets loaded, so current stays null and the controls are not
            // ready, while the failed flag adds the failure key to the problem list.
            DeviceCalendarBindingState(source = source, failed = true)
        }
    }
    // A state left from an earlier source, or one not loaded yet, counts as no state at all.
    val current = state.takeIf { value -> value.source == source && value.loaded }
    val binding = current?.binding
    val scope = rememberCoroutineScope()
    // Starts with two-way sync only when the calendar is writable and the provider allows writing;
    // otherwise only server to device, for example a read-only calendar starts as DAV_TO_DEVICE.
    var direction by remember(source) {
        mutableStateOf(
            if (calendar.isWritable && calendar.providerAllowsWrite) DavDeviceDirection.BOTH
            else DavDeviceDirection.DAV_TO_DEVICE,
        )
    }
    var busy by remember(source) { mutableStateOf(false) }
    var failure by remember(source) { mutableStateOf<String?>(null) }
    var actionProblems by remember(source) { mutableStateOf(emptyList<String>()) }
    var choice by remember(source) { mutableStateOf<DavDeviceCalendarActivationChoice?>(null) }
    var deleting by remember(source) { mutableStateOf(false) }
    // A runtime status is used only when its generation and phase equal the binding's, so a status
    // from an older generation of the same id is ignored.
    val runtimeStatus = binding?.let { current ->
        statuses[current.id]?.takeIf { value ->
            value.generation == current.generation && value.phase == current.phase
        }
    }
    // Runtime reason keys come first, then the binding's error key if it is not blank; duplicates
    // are removed after mapping, so two keys with the same label show once.
    val problems = ((runtimeStatus?.problems?.map { problem -> problem.reasonKey }.orEmpty()) +
            listOfNotNull(binding?.errorKey?.takeIf(String::isNotBlank)))
        .map(::davDeviceCalendarProblemLabel)
        .distinct()
    DavDeviceCalendarControls(
        binding = binding,
        direction = direction,
        ready = current != null,
        busy = busy,
        problems = problems + actionProblems + listOfNotNull(
            failure,
            "dav_device.failure".takeIf { state.failed },
        ),
        onDirectionChange = { next -> direction = next },
        onDelete = { confirmed ->
            if (confirmed) {
                // With confirmed true the deactivation runs at once; otherwise the confirmation
                // dialog below opens.
                scope.launch {
                    busy = true
                    actionProblems = emptyList()
                    // runCatching also catches cancellation, so the check only keeps it from
                    // showing as a failure, and busy is still reset afterwards.
                    runCatching {
                        activation.deactivate(source, direction, containers)
                        choice = null
                        failure = null
                        // After deactivation the direction is reset from the calendar rather than
                        // kept from the old binding.
                        direction = calendar.interactiveDirection()
                    }.onFailure { error ->
                        if (error !is CancellationException) failure = "dav_device.failure"
                    }
                    busy = false
                }
            } else {
                deleting = true
            }
        },
        onSync = {
            binding?.let { current ->
                scope.launch {
                    busy = true
                    actionProblems = emptyList()
                    runCatching {
                        runtime.syncNow(current, containers)
                        failure = null
                    }.onFailure { error ->
                        if (error !is CancellationException) failure = "dav_device.failure"
                    }
                    busy = false
                }
            }
        },
        onReconnect = {
            actionProblems = emptyList()
            if (binding == null || binding.sourceRevision == calendar.sourceRevision) {
                choice = activation.choice(
                    source,
                    containers,
                    null,
                    calendar.sourceRevision,
                    calendar.displayName,
                )
            } else {
                scope.launch {
                    busy = true
                    actionProblems = emptyList()
                    runCatching {
                        // The binding copy carries the calendar's current revision and write
                        // permission, and the returned value replaces the dialog choice.
                        choice = management.reconnect(
                            binding.copy(
                                sourceRevision = calendar.sourceRevision,
                                providerWriteAllowed = calendar.providerAllowsWrite,
                            ),
                            containers,
                        )
                        failure = null
                    }.onFailure { error ->
                        if (error !is CancellationException) failure = "dav_device.failure"
                    }
                    busy = false
                }
            }
        },
    ) {
        OutlinedButton(
            onClick = {
                scope.launch {
                    busy = true
                    actionProblems = emptyList()
                    // binding may be null here, so a diagnostic can be made before activation; on
                    // success the text goes to the clipboard and an earlier failure is kept.
                    runCatching { bindings.createDiagnostic(device, binding, originals, containers) }
                        .onSuccess { bundle -> copyTextToClipboard(bundle.text) }
                        .onFailure { error ->
                            if (error !is CancellationException) failure = "dav_device.failure"
                        }
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(Res.string.dav_device_diagnostic)) }
    }
    // Shares the busy flag through onBusyChange, so actions there and here disable each other.
    DavDeviceCalendarDetachedSettings(
        account = account,
        calendar = calendar,
        busy = busy,
        onBusyChange = { next -> busy = next },
    )
    choice?.let { activationChoice ->
        key(activationChoice.binding.id) {
            DavDeviceCalendarActivationDialog(
                choice = activationChoice,
                busy = busy,
                onDismiss = {
                    scope.launch {
                        busy = true
                        actionProblems = emptyList()
                        runCatching {
                            // choice is cleared only after dismiss succeeds; on failure the dialog
                            // stays open with the failure shown.
                            activation.dismiss(activationChoice.binding)
                            choice = null
                            failure = null
                        }.onFailure { error ->
                            if (error !is CancellationException) failure = "dav_device.failure"
                        }
                        busy = false
                    }
                },
                onConfirm = { localName, includeProviderReminders ->
                    scope.launch {
                        busy = true
                        actionProblems = emptyList()
                        runCatching {
                            // The identify result replaces the choice, so the dialog goes on
                            // showing whatever choice comes back.
                            choice = activation.identify(
                                activationChoice.binding,
                                localName,
                                includeProviderReminders,
                            )
                            failure = null
                        }.onFailure { error ->
                            if (error !is CancellationException) failure = "dav_device.failure"
                        }
                        busy = false
                    }
                },
            )
        }
    }
    if (deleting) {
        // Tapping outside closes the dialog only while no action is running.
        AlertDialog(
            onDismissRequest = { if (!busy) deleting = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val current = binding ?: return@TextButton
                        scope.launch {
                            // The binding is taken at click time, and the confirm button is
                            // disabled when it is null.
                            busy = true
                            actionProblems = emptyList()
                            runCatching {
                                // A result that reports not deactivated sets the failure key even
                                // though no exception was thrown; a deactivated result clears any
                                // earlier failure.
                                failure =
                                    if (management.deactivateConfirmed(
                                            current,
                                            containers,
                                        ).deactivated
                                    ) {
                                        null
                                    } else {
                                        "dav_device.failure"
                                    }
                            }
                                .onFailure { error ->
                                    if (error !is CancellationException) failure = "dav_device.failure"
                                }
                            // The dialog closes after every outcome, failure included, so a retry
                            // starts from the delete control again.
                            deleting = false
                            busy = false
                        }
                    },
                    enabled = !busy && binding != null,
                ) { Text(stringResource(Res.string.dav_device_delete)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { deleting = false },
                    enabled = !busy,
                ) { Text(stringResource(Res.string.universal_ok)) }
            },
            title = { Text(stringResource(Res.string.dav_device_delete)) },
            text = {
                Text(
                    stringResource(
                        Res.string.dav_device_delete_message,
                        calendar.displayName,
                        account.accountKey(),
                    ),
                )
            },
        )
    }
}
