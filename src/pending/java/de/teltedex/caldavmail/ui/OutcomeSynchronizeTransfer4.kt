/*
 * Holds the subscription flag and cloud controller and forwards them with each given repository
 * and book to synchronizeTransfer, without changing any of the arguments.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.MorgaCloudController

private class OutcomeSynchronizeTransfer4(
    private val hasSubscription: Boolean,
    private val cloud: MorgaCloudController
) {
    suspend operator fun invoke(repository: AddressBookRepository, book: AddressBook) {
        synchronizeTransfer(hasSubscription, cloud, repository, book)
    }
}
