/*
 * Cancels the device contact reconnect for the given binding, passing only the binding's id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect

internal suspend fun cancelDavDeviceContactReconnect(
    reconnect: DavDeviceContactReconnect,
    binding: DavDeviceBinding,
) {
    reconnect.cancel(binding.id)
}
