/*
 * Compares the saved cloud session's userId with the repository scope; a missing session compares
 * as null.
 */
package de.teltedex.caldavmail.domain

private class SessionMatchesUser(
    private val cloud: MorgaCloudController,
    private val user: AddressBookRepository,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = cloud.loadSavedSession()?.userId == user.scope
}
