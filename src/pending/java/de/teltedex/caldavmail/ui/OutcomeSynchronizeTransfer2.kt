/*
 * Binds the subscription flag and cloud controller once, so each call to synchronizeTransfer only
 * needs the repository and book passed in.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.MorgaCloudController

private class OutcomeSynchronizeTransfer2(
    private val hasSubscription: Boolean,
    private val cloud: MorgaCloudController
) {
    suspend operator fun invoke(repository: AddressBookRepository, book: AddressBook) {
        synchronizeTransfer(hasSubscription, cloud, repository, book)
    }
}
