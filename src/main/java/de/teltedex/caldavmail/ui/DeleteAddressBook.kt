package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.DeviceBookPublishing
import de.teltedex.caldavmail.domain.MorgaCloudController

// Deletes the book only while the repository still belongs to the signed-in account.
// If the repository refuses the deletion, the pending deletion is refreshed with the
// book's current contacts (or dropped when the book is gone) and an error is shown.
// After a successful deletion the device book is published and the managed book is
// synchronized, even when publishing fails.
internal suspend fun deleteAddressBook(
    repository: AddressBookRepository,
    cloud: MorgaCloudController,
    book: AddressBook,
    deletion: AddressBookDeletion,
    publishing: DeviceBookPublishing?,
    i18n: MorgaI18n,
    deleting: MutableState<AddressBookDeletion?>,
    error: MutableState<String>
) {
    // A local repository matches the "local" scope; any other needs the saved session's user id,
    // so no saved session never matches.
    val currentScopeId = if (repository.scope == "local") "local" else cloud.loadSavedSession()?.userId
    // check throws IllegalStateException with the localized message before anything is deleted.
    check(repository.scope == currentScopeId) { i18n.text("contacts.exchange_account_changed") }
    if (!repository.deleteMorgaBook(book.id, deletion.contacts)) {
        val changedBook = repository.books().firstOrNull { it.id == book.id }
        if (changedBook == null) {
            deleting.value = null
            error.value = i18n.text("contacts.delete_book_changed")
        } else {
            val target = BookSelection(repository, changedBook)
            // The retry uses the book's current contact ids, so contacts added in the meantime are
            // included.
            deleting.value = AddressBookDeletion(target, repository.contacts(changedBook.id).mapTo(HashSet()) { it.id })
            error.value = i18n.text("contacts.delete_book_changed")
        }
        return
    }
    deleting.value = null
    // finally runs the managed sync even when publishing throws; that exception still propagates
    // afterwards.
    try { publishing?.synchronize() } finally { syncManagedMorgaBook(cloud, deletion.target) }
}
