/*
 * Runs the contact-book load and turns any failure into a localized message in the error state,
 * while coroutine cancellation still propagates.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource

import java.util.concurrent.CancellationException

private suspend fun loadContactBook(
    i18n: MorgaI18n,
    device: DeviceAddressBook,
    readPermission: MutableState<Boolean>,
    sources: MutableState<List<DeviceContactSource>>,
    error: MutableState<String>,
) {
    try {
        load(device, readPermission, sources)
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a sync error; here error
        // names the caught exception.
        throw error
    } catch (ex: Exception) {
        error.value = contactSyncError(ex, i18n)
    }
}
