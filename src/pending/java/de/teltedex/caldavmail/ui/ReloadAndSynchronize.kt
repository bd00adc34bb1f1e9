/*
 * Refreshes the contacts screen in two steps. It first reloads the cached books, contacts and
 * collection conflicts from the local repository into the shared UI state. It then synchronizes
 * with the device address book and the cloud. Both steps share the user repository state and the
 * subscription flag.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceBookPublishing
import de.teltedex.caldavmail.domain.MorgaCloudController

private suspend fun reloadAndSynchronize(
    local: AddressBookRepository,
    selected: MutableState<BookSelection?>,
    userRepository: MutableState<AddressBookRepository>,
    hasSubscription: Boolean,
    contacts: MutableState<List<AddressBookContact>>,
    detail: MutableState<AddressBookContact?>,
    contactVariants: MutableState<List<ContactVariant>>,
    activeVariantKey: MutableState<String?>,
    sourceConflicts: MutableState<List<ContactSourceConflictTarget>>,
    books: MutableState<List<BookSelection>>,
    conflicts: MutableState<List<CollectionRecord>>,
    device: DeviceAddressBook,
    cloud: MorgaCloudController,
    publishing: DeviceBookPublishing,
    i18n: MorgaI18n,
    status: MutableState<String>,
) {
    reloadCached(local, selected, userRepository, hasSubscription, contacts, detail, contactVariants, activeVariantKey, sourceConflicts, books, conflicts)
    // This runs only after reloadCached returns, with error reporting switched on for this
    // synchronization.
    synchronize(local, device, cloud, hasSubscription, publishing, i18n, userRepository, status, reportError = true)
}
