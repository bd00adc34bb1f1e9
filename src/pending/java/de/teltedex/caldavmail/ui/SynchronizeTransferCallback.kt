/*
 * Adapts synchronizeTransfer to the suspend (repository, book) function type so it can be handed
 * over as a callback. The subscription flag and cloud controller are fixed at construction, while
 * the repository and book come from each call.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.MorgaCloudController

internal class SynchronizeTransferCallback(
    private val hasSubscription: Boolean,
    private val cloud: MorgaCloudController,
) : suspend (AddressBookRepository, AddressBook) -> Unit {
    override suspend fun invoke(repository: AddressBookRepository, book: AddressBook) {
        synchronizeTransfer(
            hasSubscription = hasSubscription,
            cloud = cloud,
            repository = repository,
            book = book,
        )
    }
}
