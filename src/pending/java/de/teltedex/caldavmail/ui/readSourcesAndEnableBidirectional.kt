/*
 * Reads the device's contact sources, then opens choosing in bidirectional mode.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources

internal suspend fun readSourcesAndEnableBidirectional(
    device: DeviceAddressBook,
    deviceSources: MutableState<DeviceContactSources>,
    bidirectional: MutableState<Boolean>,
    assigning: MutableState<Boolean>,
    choosing: MutableState<Boolean>
) {
    // The permission flag is always true; if this read throws, none of the three flags change.
    readSources(device, deviceSources, true)
    bidirectional.value = true
    // Clearing assigning turns off any assigning mode left on by readSourcesAndEnableAssigning.
    assigning.value = false
    choosing.value = true
}
