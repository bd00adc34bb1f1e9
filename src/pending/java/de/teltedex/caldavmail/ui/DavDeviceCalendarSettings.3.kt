package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind

/**
 * Returns a string resource key, not display text. The kind only affects the two one-way
 * directions.
 */
fun davDeviceDirectionLabel(
    direction: DavDeviceDirection,
    kind: DavDeviceKind = DavDeviceKind.CALENDAR,
): String = when (direction) {
    DavDeviceDirection.BOTH -> "dav_device.both"

    DavDeviceDirection.DAV_TO_DEVICE -> if (kind == DavDeviceKind.ADDRESS_BOOK) "contacts.device_inbound" else "dav_device.inbound"
    DavDeviceDirection.DEVICE_TO_DAV -> if (kind == DavDeviceKind.ADDRESS_BOOK) "contacts.device_outbound" else "dav_device.outbound"
}

/**
 * Order matters because the first match wins. The reply_* suffixes come first so that, say,
 * "reply_handoff_pending" is not caught by the later "pending" rule. "source_not_calendar" is
 * caught by the rights rule before the broader "source_" one. Unmatched keys fall back to the
 * generic failure label.
 */
fun davDeviceCalendarProblemLabel(key: String): String = when {
    key.endsWith("reply_sender_missing") -> "dav_device.reply_sender_missing"
    key.endsWith("reply_sender_ambiguous") -> "dav_device.reply_sender_ambiguous"
    key.endsWith("reply_scheduling_changed") -> "dav_device.reply_scheduling_changed"
    key.endsWith("reply_handoff_pending") -> "dav_device.reply_handoff_pending"
    key.endsWith("reply_delivery_failed") -> "dav_device.reply_delivery_failed"
    key.endsWith("reply_status_unavailable") -> "dav_device.reply_status_unavailable"
    key.contains("review_changed") || key.contains("version_changed") || key.contains("observation_changed") -> "dav_device.direction_stale"
    key.contains("permission") -> "dav_device.permission"
    key.contains("unknown_outcome") || key.contains("echo_unknown") -> "dav_device.unknown"
    key.contains("rights") || key.endsWith("direction.rights") || key.contains("source_not_calendar") -> "dav_device.rights"
    key.contains("source_") || key.contains("principal_") || key.contains("resource_identity") -> "dav_device.source_changed"
    key.contains("tracking") -> "dav_device.tracking"
    key.contains("remote_removed") -> "dav_device.remote_removed"
    key.contains("remote_changed") || key.contains("remote_added") -> "dav_device.remote_changes"
    key.contains("unmapped") -> "dav_device.unmapped"
    key.contains("local_changes") -> "dav_device.local_changes"
    key.contains("projection.") || key.contains("update.") || key.contains("baseline.") -> "dav_device.unsupported"
    key.contains("pending") || key.contains("retry") || key.contains("confirmation") -> "dav_device.pending"
    else -> "dav_device.failure"
}

@Composable
internal fun DavDeviceCalendarActivationDialog(
    choice: DavDeviceCalendarActivationChoice,
    busy: Boolean,
    onCancel: () -> Unit,
    onConfirm: (String, Boolean) -> Unit,
) {
    // Preselect the mailbox address that matches the suggested owner, if any.
    val ownerState = remember {
        // This is null when no mailbox address matches the suggested owner, case-insensitively, so
        // no owner is preselected. The state has no remember key, so a later choice keeps this
        // first selection.
        mutableStateOf(
            choice.identity.mailboxAddresses.firstOrNull { address ->
                address.equals(choice.identity.suggestedOwnerAddress, ignoreCase = true)
            },
        )
    }
    // The unknown flag and a chosen owner exclude each other. Picking an address clears the flag,
    // and checking the flag clears the address.
    val unknownState = remember { mutableStateOf(false) }
    // When the binding's direction is not permitted, the dialog shows no owner picker or warning,
    // and the confirm button needs nothing selected.
    val canWrite = choice.identity.permits(choice.binding.direction)
    // While busy, outside taps and back do nothing, and both buttons are disabled.
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        confirmButton = {
            LoadingButton(
                text = stringResource(if (canWrite) "calendarshare.loading_auth_authorize" else "context_menu.close"),
                busy = busy,
                onClick = {
                    if (canWrite) onConfirm(ownerState.value ?: return@LoadingButton, unknownState.value)
                },
                enabled = !busy && (!canWrite || ownerState.value != null || unknownState.value),
            )
        },
        dismissButton = { OutlinedButton(text = "action.cancel", onClick = onCancel, enabled = !busy) },
        title = { Text(stringResource("navigation.calendars")) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.heightIn(max = 520.dp),
            ) {
                // An empty account name falls back to the username.
                Text("${choice.identity.serverHost} / ${choice.identity.accountName.ifEmpty { choice.identity.username }}")
                Text(choice.identity.displayName.ifEmpty { stringResource(choice.privacy.resourceKey) })
                if (canWrite) {
                    Text(stringResource("dav_device.direction_warning"))
                    choice.identity.mailboxAddresses.forEach { address ->
                        OutlinedButton(
                            text = davDeviceAddressLabel(address, suggested = address.equals(choice.identity.suggestedOwnerAddress, true)),
                            onClick = {
                                ownerState.value = address
                                unknownState.value = false
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    CheckboxRow(
                        checked = unknownState.value,
                        onCheckedChange = {
                            unknownState.value = it
                            if (it) ownerState.value = null
                        },
                        text = stringResource("dav_device.owner_unknown"),
                        enabled = !busy,
                    )
                }
            }
        },
    )
}
