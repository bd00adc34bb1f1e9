/*
 * Requests contact access through the gateway and stores the granted result in shared Compose
 * state, so UI that reads it knows whether suggestions are available.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSuggestionGateway
import java.util.concurrent.CancellationException

private class ContactsPermissionRequest(
    private val contactGateway: ContactSuggestionGateway,
    private val contactsAvailable: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            contactsAvailable.value = contactGateway.requestPermission()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            contactsAvailable.value = false
        }
    }
}
