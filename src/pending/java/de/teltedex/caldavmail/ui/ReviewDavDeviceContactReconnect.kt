/*
 * Asks the reconnect service for a plan covering the binding, the active address book and the
 * currently selected direction, then publishes that plan in planState.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect
import de.teltedex.caldavmail.domain.DavDeviceContactReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection

internal suspend fun reviewDavDeviceContactReconnect(
    reconnect: DavDeviceContactReconnect,
    binding: DavDeviceBinding,
    activeBook: AddressBook?,
    containers: DavDeviceContainers,
    permission: suspend (DavDeviceContainers) -> Boolean,
    directionState: MutableState<DavDeviceDirection>,
    planState: MutableState<DavDeviceContactReconnectPlan?>,
) {
    check(permission(containers)) { "dav_device.permission" }
    // requireNotNull throws IllegalArgumentException when no book is active, which leaves
    // planState unchanged. The direction is read once, when the call is made.
    planState.value = reconnect.review(binding.id, requireNotNull(activeBook).id, directionState.value)
}
