/*
 * Resumes a binding's reconnect and then synchronizes its contacts, both keyed by the binding id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect

internal suspend fun resumeAndSynchronizeDavDeviceContacts(
    reconnect: DavDeviceContactReconnect,
    binding: DavDeviceBinding,
    controller: DavDeviceContactController,
) {
    reconnect.resume(binding.id)
    // Runs only after resume returns, so an exception from resume skips synchronization.
    controller.synchronize(binding.id)
}
