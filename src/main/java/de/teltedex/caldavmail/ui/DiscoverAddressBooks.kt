/*
 * Looks up the address books reachable from a requested source through the default gateway and
 * stores them in discovered. Failures become a UI error message, and busy is reset in every case.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.CardDavBook
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import java.util.concurrent.CancellationException

internal suspend fun discoverAddressBooks(
    requestedSource: AddressBookSource,
    discovered: MutableState<List<CardDavBook>>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        discovered.value = defaultAddressBookGateway().discover(requestedSource)
    } catch (exception: CancellationException) {
        // Cancellation is rethrown, not reported.
        throw exception
    } catch (exception: Exception) {
        error.value = exception.safeUiError()
    } finally {
        busy.value = false
    }
}
