/*
 * Shows, in Compose, where a calendar on a device-local DAV container comes from, and refreshes
 * the calendar list when local bindings change. DavDeviceCalendarListRefresh watches the binding
 * store and calls its callback with a fresh gateway listing. DavDeviceLocalCalendarLink resolves
 * the calendar's link whenever the calendar, the accounts or the binding snapshot change, and
 * holds the busy, message and pending-delete state. DavDeviceLocalCalendarOrigin only renders that
 * state and sends verify and delete clicks back. A delete removes the container first, then the
 * binding, and only then calls onRemoved.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DAV_DEVICE_CALENDAR_ACCOUNT_TYPE
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.DavDeviceCalendarLocalLink
import de.teltedex.caldavmail.domain.resolveDavDeviceCalendarLocalLink
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun DavDeviceCalendarListRefresh(
    enabled: Boolean,
    gateway: DeviceCalendarGateway,
    onRefresh: suspend (List<CalendarCollection>) -> Unit,
) {
    val containers = remember { defaultDavDeviceContainers() }
    val bindings = remember { defaultDavDeviceBindings() }
    // Lets the running effect call the newest onRefresh without restarting the collection when the
    // caller passes a new lambda.
    val updateCallback by rememberUpdatedState(onRefresh)
    // A change to enabled or gateway cancels the current collection and starts a new one.
    LaunchedEffect(enabled, gateway) {
        // When disabled or unsupported, no collection runs, so no refresh ever fires.
        if (!enabled || !containers.supported) return@LaunchedEffect
        // The current value is skipped; only later binding changes trigger a refresh.
        bindings.changes.drop(1).collectLatest {
            // collectLatest cancels a listCalendars call still in flight when another binding
            // change arrives, so only the newest listing is delivered.
            updateCallback(gateway.listCalendars())
        }
    }
}

@Composable
fun DavDeviceLocalCalendarLink(
    calendar: CalendarCollection,
    accounts: List<AccountDraft>,
    onRemoved: () -> Unit,
) {
    // Calendars from other sources get the generic removal controls instead of this panel.
    if (calendar.sourceType != DAV_DEVICE_CALENDAR_ACCOUNT_TYPE) {
        DeviceCalendarRemovalControls(calendar, onRemoved)
        return
    }
    val containers = remember { defaultDavDeviceContainers() }
    // Renders nothing when the container platform reports no support.
    if (!containers.supported || calendar.sourceType != DAV_DEVICE_CALENDAR_ACCOUNT_TYPE) return
    // Without a device key the bindings cannot be listed, so the panel stays empty.
    val device = containers.deviceKey ?: return
    val bindingStore = remember { defaultDavDeviceBindings() }
    // The snapshot is only used as an effect key below, so each emitted binding change triggers a
    // new resolution.
    val snapshot by bindingStore.changes.collectAsState()
    val collectionUrl = calendar.url
    // All four states are keyed by the collection URL and reset when it changes. Link starts as
    // NotManaged, so the origin view shows nothing until the first resolution finishes.
    var link by remember(collectionUrl) { mutableStateOf<DavDeviceCalendarLocalLink>(DavDeviceCalendarLocalLink.NotManaged) }
    var message by remember(collectionUrl) { mutableStateOf<String?>(null) }
    var busy by remember(collectionUrl) { mutableStateOf(false) }
    var pendingDelete by remember(collectionUrl) { mutableStateOf<DavDeviceCalendarLocalLink.Verified?>(null) }
    val scope = rememberCoroutineScope()
    // Re-resolves whenever the calendar, the account list or the binding snapshot changes,
    // cancelling any resolution still running.
    LaunchedEffect(calendar, accounts, snapshot) {
        link = try {
            resolveDavDeviceCalendarLocalLink(
                calendar,
                accounts,
                bindingStore.list(device),
                containers,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restarted effect stops cleanly instead of storing
            // a result.
            throw e
        } catch (e: Exception) {
            // Any other failure counts as Unverified, which shows the warning and the verify
            // button.
            DavDeviceCalendarLocalLink.Unverified
        }
    }
    DavDeviceLocalCalendarOrigin(
        link = link,
        busy = busy,
        error = message,
        onDelete = { pendingDelete = link as? DavDeviceCalendarLocalLink.Verified },
        onVerify = {
            busy = true
            message = null
            scope.launch {
                try {
                    // A manual verify does the same resolution as the effect, but reports failure
                    // through the message and leaves the old link in place.
                    link = resolveDavDeviceCalendarLocalLink(
                        calendar,
                        accounts,
                        bindingStore.list(device),
                        containers,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The message holds a translation key, which the origin view passes through
                    // tr.
                    message = "dav_device.link_unverified"
                } finally {
                    // Clearing busy in finally re-enables the buttons after success, failure or
                    // cancellation.
                    busy = false
                }
            }
        },
    )
    (link as? DavDeviceCalendarLocalLink.Verified)?.let { verified ->
        DavDeviceCalendarReconnectSettings(
            verified.binding,
            busy,
            { busy = it },
        )
    }
    // The dialog works on the Verified value captured when delete was clicked, so a later change
    // to link does not change which binding is deleted.
    pendingDelete?.let { linked ->
        AlertDialog(
            onDismissRequest = { if (!busy) pendingDelete = null },
            title = { Text(tr("dav_device.delete_title")) },
            text = {
                Text(
                    tr(
                        "dav_device.delete_confirm",
                        "name" to calendar.displayName,
                        "account" to (linked.accountName ?: tr("dav_device.account_unavailable")),
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        pendingDelete = null
                        busy = true
                        message = null
                        scope.launch {
                            try {
                                // The container is deleted before the binding is removed. If the
                                // delete throws, the binding stays and the failure message is
                                // shown.
                                containers.delete(linked.binding)
                                bindingStore.remove(device, linked.binding)
                                // onRemoved is called only after both steps succeed.
                                onRemoved()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                message = "dav_device.delete_failed"
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) { Text(tr("account_delete.confirm")) }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = { pendingDelete = null }) {
                    Text(tr("account_delete.cancel"))
                }
            },
        )
    }
}

@Composable
fun DavDeviceLocalCalendarOrigin(
    link: DavDeviceCalendarLocalLink,
    busy: Boolean,
    error: String?,
    onDelete: () -> Unit,
    onVerify: () -> Unit,
) {
    // Unmanaged calendars show no origin section at all.
    if (link == DavDeviceCalendarLocalLink.NotManaged) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (link is DavDeviceCalendarLocalLink.Verified) {
            Text(
                tr(
                    "dav_device.linked_origin",
                    "calendar" to link.calendarName,
                    "account" to (link.accountName ?: tr("dav_device.account_unavailable")),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // Shows the raw collection id of the bound source under the readable origin line.
            Text(
                link.binding.source.collectionId,
                style = MaterialTheme.typography.labelSmall,
            )
            // A detached binding still shows its origin and delete button, plus a note.
            if (link.binding.phase == DavDevicePhase.DETACHED) {
                Text(tr("dav_device.detached"), style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onDelete, enabled = !busy) { Text(tr("account_delete.delete")) }
        } else if (!busy) {
            // The warning and verify button are hidden while busy, so only the progress bar shows
            // during a check.
            Text(
                tr("dav_device.link_unverified"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = onVerify) { Text(tr("status.checking")) }
        }
        // Busy shows the progress bar in both the verified and unverified layouts.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The error is a translation key, for example "dav_device.delete_failed", and is turned
        // into text here.
        error?.let {
            Text(
                tr(it),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
