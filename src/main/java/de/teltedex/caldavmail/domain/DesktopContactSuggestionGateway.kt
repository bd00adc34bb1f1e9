/*
 * Contact suggestions on desktop: permission is always refused and every search returns no
 * contacts.
 */
package de.teltedex.caldavmail.domain

internal object DesktopContactSuggestionGateway : ContactSuggestionGateway {
    override suspend fun requestPermission(): Boolean = false

    override suspend fun search(query: String, limit: Int): List<ContactSuggestion> = emptyList()
}
