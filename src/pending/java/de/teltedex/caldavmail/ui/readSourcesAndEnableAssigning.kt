/*
 * Reads the device's contact sources, then turns on assigning and choosing.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources

internal suspend fun readSourcesAndEnableAssigning(
    device: DeviceAddressBook,
    deviceSources: MutableState<DeviceContactSources>,
    assigning: MutableState<Boolean>,
    choosing: MutableState<Boolean>
) {
    // The permission flag is always true; the flags change only after this suspending read
    // returns, so an exception leaves them untouched.
    readSources(device, deviceSources, true)
    assigning.value = true
    choosing.value = true
}
