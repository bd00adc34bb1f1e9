/*
 * Saves a new or edited contact card to the selected book, closes the editor and refreshes the
 * affected views, then syncs synchronized books with the cloud. A null id marks a new contact. For
 * a new contact, the book is selected and stored as the viewed book, which replaces the device
 * contacts view.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.VCardDocument

internal suspend fun saveEditedContact(
    selection: BookSelection,
    id: String?,
    card: VCardDocument,
    previous: VCardDocument?,
    cloud: MorgaCloudController,
    editor: MutableState<Boolean>,
    showingDeviceContacts: MutableState<Boolean>,
    deviceRefresh: MutableIntState,
    selected: MutableState<BookSelection?>,
    contacts: MutableState<List<AddressBookContact>>,
    detail: MutableState<AddressBookContact?>,
    contactVariants: MutableState<List<ContactVariant>>,
    activeVariantKey: MutableState<String?>,
    sourceConflicts: MutableState<List<ContactSourceConflictTarget>>,
    preferences: PreferencesStore,
    viewPreference: MutableState<String>,
    detailDeviceRevision: MutableIntState,
) {
    selection.repository.save(selection.book, id, card, previous)
    editor.value = false
    // Incrementing the counter signals the device contacts list, when it is shown, to reload.
    if (showingDeviceContacts.value) deviceRefresh.value++
    if (id == null) {
        selectBook(selected, contacts, detail, contactVariants, activeVariantKey, sourceConflicts, selection)
        // This must be cleared before saveViewedBook runs; otherwise saveViewedBook would store
        // the device view instead of this book's key.
        showingDeviceContacts.value = false
        saveViewedBook(preferences, viewPreference, showingDeviceContacts, selected)
    }
    contactVariants.value = emptyList()
    detailDeviceRevision.value++
    selection.repository.refreshForUser(selection.book)
    if (selection.book.synchronized) cloud.synchronizeAddressBooks(selection.repository)
}
