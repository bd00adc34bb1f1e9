/*
 * Requests contact permission, then bumps a revision counter so anything reading it sees a change.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook

private suspend fun requestContactPermission(
    provider: DeviceAddressBook,
    permissionRevision: MutableIntState,
    requesting: MutableState<Boolean>,
) {
    try {
        provider.requestPermission()
        permissionRevision.intValue += 1
    } finally {
        // Cleared even if the request throws, while the counter rises only on success.
        requesting.value = false
    }
}
