/*
 * Asks the gateway for contact permission and marks the request as resolved whatever the outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSuggestionGateway
import java.util.concurrent.CancellationException

internal suspend fun requestContactSuggestionPermission(
    gateway: ContactSuggestionGateway,
    permissionResolved: MutableState<Boolean>,
) {
    try {
        gateway.requestPermission()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // A failed request still counts as resolved.
    } finally {
        // Runs on success, failure and cancellation alike, so the flag never stays false once a
        // request has ended.
        permissionResolved.value = true
    }
}
