/*
 * Loads the selected book's contacts and records their distinct ids together with the selection as
 * the pending deletion.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal suspend fun prepareBookDeletion(target: BookSelection, deleting: MutableState<AddressBookDeletion?>) {
    val contacts = target.repository.contacts(target.book.id)
    val contactIds = contacts.mapTo(HashSet()) { it.id }
    deleting.value = AddressBookDeletion(target, contactIds)
}
