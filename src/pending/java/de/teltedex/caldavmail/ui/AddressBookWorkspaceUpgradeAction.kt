/*
 * Runs after the user answers an address-book upgrade prompt. If the user confirmed and the
 * selected book is synchronized, it first synchronizes that book's repository. It then reloads the
 * whole workspace whatever the answer was. Every UI state holder is passed straight through to
 * reloadAddressBookWorkspace, and this function itself reads only confirmed and request.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.PreferencesStore

internal suspend fun addressBookWorkspaceUpgradeAction(
    confirmed: Boolean,
    request: ContactUpgradeRequest,
    cloud: MorgaCloudController,
    preferences: PreferencesStore,
    device: DeviceAddressBook,
    viewPreference: MutableState<String>,
    userRepository: MutableState<AddressBookRepository>,
    showingDeviceContacts: MutableState<Boolean>,
    selected: MutableState<BookSelection>,
    contacts: MutableState<List<AddressBookContact>>,
    detail: MutableState<AddressBookContact?>,
    contactVariants: MutableState<List<ContactVariant>>,
    activeVariantKey: MutableState<String>,
    sourceConflicts: MutableState<List<ContactSourceConflictTarget>>,
    books: MutableState<List<BookSelection>>,
    conflicts: MutableState<List<CollectionRecord>>,
    preferred: MutableState<String>,
    local: AddressBookRepository,
    hasSubscription: Boolean,
) {
    // Declining, or a book without synchronization, skips the sync, but the reload below still
    // runs.
    if (confirmed && request.selection.book.synchronized) {
        cloud.synchronizeAddressBooks(request.selection.repository)
    }
    // The sync comes first so the reloaded books and contacts include its results. Nothing here
    // catches a sync exception, so a sync failure skips the reload.
    reloadAddressBookWorkspace(
        cloud,
        preferences,
        device,
        viewPreference,
        userRepository,
        showingDeviceContacts,
        selected,
        contacts,
        detail,
        contactVariants,
        activeVariantKey,
        sourceConflicts,
        books,
        conflicts,
        preferred,
        local,
        hasSubscription,
    )
}
