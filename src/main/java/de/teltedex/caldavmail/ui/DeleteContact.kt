/*
 * Deletes a contact from the chosen book, closes its detail view, reloads the book and syncs it
 * with the cloud only when the book is synchronized.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun deleteContact(
    selection: BookSelection,
    contact: AddressBookContact,
    cloud: MorgaCloudController,
    detail: MutableState<AddressBookContact?>,
) {
    selection.repository.delete(selection.book, contact)
    detail.value = null
    selection.repository.refreshForUser(selection.book)
    if (selection.book.synchronized) cloud.synchronizeAddressBooks(selection.repository)
}
