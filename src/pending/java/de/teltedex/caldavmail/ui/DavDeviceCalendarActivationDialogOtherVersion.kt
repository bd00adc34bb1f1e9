/*
 * Lets the user pick which mailbox address owns the calendar, or mark the owner as unknown, before
 * activation is confirmed. When the identity does not permit the binding's direction, the owner
 * controls are hidden and the confirm button only closes. Choosing an address clears the unknown
 * flag and checking unknown clears the address, so at most one of the two is set when onConfirm
 * receives them.
 */
package de.teltedex.caldavmail.ui

// Other version of the activation dialog (moved out of DavDeviceCalendarSettings.kt): it reads identity
// fields (serverHost, accountName, username, displayName, privacy) and buttons (LoadingButton,
// OutlinedButton(text=...), CheckboxRow) this build does not have. The desktop dialog is built from
// ActivationDialogContent/ActivationConfirmButton in DavDeviceCalendarSettings.kt.

@Composable
internal fun DavDeviceCalendarActivationDialog(
    choice: DavDeviceCalendarActivationChoice,
    busy: Boolean,
    onCancel: () -> Unit,
    onConfirm: (String?, Boolean) -> Unit,
) {
    // Preselect the mailbox address that matches the suggested owner, if any.
    val ownerState = remember {
        // Preselects the first mailbox address equal, ignoring case, to the suggested owner, or
        // null when none matches; remember without keys computes this once.
        mutableStateOf(
            choice.identity.mailboxAddresses.firstOrNull { address ->
                address.equals(choice.identity.suggestedOwnerAddress, ignoreCase = true)
            },
        )
    }
    val unknownState = remember { mutableStateOf(false) }
    val canWrite = choice.identity.permits(choice.binding.direction)
    // Dismissing from outside is ignored while busy. Confirm is enabled only when not busy and
    // either writing is not permitted, an address is chosen, or unknown is checked.
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        confirmButton = {
            LoadingButton(
                text = tr(if (canWrite) "calendarshare.loading_auth_authorize" else "context_menu.close"),
                busy = busy,
                onClick = {
                    if (canWrite) onConfirm(ownerState.value, unknownState.value) else onCancel()
                },
                enabled = !busy && (!canWrite || ownerState.value != null || unknownState.value),
            )
        },
        dismissButton = { OutlinedButton(text = "action.cancel", onClick = onCancel, enabled = !busy) },
        title = { Text(tr("navigation.calendars")) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.heightIn(max = 520.dp),
            ) {
                // Falls back to the username when the account name is empty.
                Text("${choice.identity.serverHost} / ${choice.identity.accountName.ifEmpty { choice.identity.username }}")
                // An empty display name shows the translated privacy key instead.
                Text(choice.identity.displayName.ifEmpty { tr(choice.privacy.resourceKey) })
                if (canWrite) {
                    Text(tr("dav_device.direction_warning"))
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
                    // Checking clears the chosen address; unchecking leaves no address selected,
                    // so confirm stays disabled until one is picked.
                    CheckboxRow(
                        checked = unknownState.value,
                        onCheckedChange = {
                            unknownState.value = it
                            if (it) ownerState.value = null
                        },
                        text = tr("dav_device.owner_unknown"),
                        enabled = !busy,
                    )
                }
            }
        },
    )
}
