/*
 * Requests contact permission through the gateway and stores the result; on denial it puts the
 * supplied text into contactError, while a grant leaves contactError unchanged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSuggestionGateway

internal suspend fun requestContactPermission(
    contactGateway: ContactSuggestionGateway,
    contactsDeniedText: String,
    contactPermission: MutableState<Boolean>,
    contactError: MutableState<String>
) {
    val granted = contactGateway.requestPermission()
    contactPermission.value = granted
    if (!granted) contactError.value = contactsDeniedText
}
