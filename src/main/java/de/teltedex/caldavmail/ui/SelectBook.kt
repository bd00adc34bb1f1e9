package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookContact

/**
 * Shows the book of [selection]: its contacts and its source conflicts, with no contact open and
 * no variants of the contact shown before.
 */
internal suspend fun selectBook(
    selected: MutableState<BookSelection?>,
    contacts: MutableState<List<AddressBookContact>>,
    detail: MutableState<AddressBookContact?>,
    contactVariants: MutableState<List<ContactVariant>>,
    activeVariantKey: MutableState<String?>,
    sourceConflicts: MutableState<List<ContactSourceConflictTarget>>,
    selection: BookSelection,
) {
    selected.value = selection
    contacts.value = selection.repository.contacts(selection.book.id)
    detail.value = null
    contactVariants.value = emptyList()
    activeVariantKey.value = null
    sourceConflicts.value = loadContactSourceConflicts(listOf(selection))
}
