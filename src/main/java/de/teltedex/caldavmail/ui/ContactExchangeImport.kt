/*
 * Imports vCard contacts from a chosen file into a selected address book, and hands a book's
 * contacts to the shared card export. The import reads the file, parses it into cards, and checks
 * that a non-local repository still belongs to the stored session's user. It then syncs or
 * refreshes the book, inserts the cards and writes the counts into status. If anything was
 * imported into a book with a source or sync flag, the selection goes into pendingSync and
 * synchronizeImport runs.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.parseVCardFile

internal suspend fun importExchangeSelection(
    target: BookSelection,
    externalFile: ExternalExchangeFile?,
    files: ExchangeFiles,
    i18n: MorgaI18n,
    status: MutableState<String?>,
    pendingSync: MutableState<BookSelection?>,
) {
    val bytes = if (externalFile != null) {
        externalFile.read(33554432)
    } else {
        // When files.read yields null, the function returns before changing status.
        files.read(ExchangeFileType.VCARD, 33554432) ?: return
    }
    // Parsing runs before any account check or network step, with the invalid-file text handed to
    // parseExchangeFile.
    val cards = parseExchangeFile(bytes, i18n.text("contacts.exchange_invalid_file"), ::parseVCardFile)
    val repository = target.repository
    val book = target.book
    val cloud = defaultMorgaCloudController()
    if (repository.scope != "local") {
        // A missing session gives a null user id and fails the check, which throws
        // IllegalStateException with the account-changed text.
        check(defaultMorgaCloudSessionStore().load()?.userId == repository.scope) {
            i18n.text("contacts.exchange_account_changed")
        }
        if (book.synchronized) {
            cloud.synchronizeAddressBooks(repository)
        }
    }
    if (book.source != null) {
        repository.refresh(book)
    }
    // The signed-in account must still own the repository before importing.
    check(repository.scope == "local" || defaultMorgaCloudSessionStore().load()?.userId == repository.scope) {
        i18n.text("contacts.exchange_account_changed")
    }
    val imported = importAccessibleContactCards(repository, book.id, cards) {
        // The lambda reads the plan from the stored session when importAccessibleContactCards
        // calls it.
        defaultMorgaCloudSessionStore().load()?.accountPlan == "abo"
    }
    status.value = i18n.text("contacts.exchange_imported", mapOf("count" to imported.imported, "duplicates" to imported.duplicates))
    if (imported.uidConflicts > 0) {
        // Appended only when nonzero: for example, 3 conflicts add a second line with count 3.
        status.value += "\n" + i18n.text("contacts.exchange_uid_conflicts", mapOf("count" to imported.uidConflicts))
    }
    if (imported.imported > 0 && (book.source != null || book.synchronized)) {
        pendingSync.value = target
        synchronizeImport(pendingSync, target)
    }
}

internal suspend fun importContacts(
    i18n: MorgaI18n,
    files: ExchangeFiles,
    status: MutableState<String?>,
    target: BookSelection,
) {
    // The book's cards are passed with its name as label, and the trailing lambda runs
    // checkExchangeAccount for this target.
    exportCards(i18n, files, status, target.book.name, target.repository.contacts(target.book.id).map { it.card }) { checkExchangeAccount(i18n, target) }
}
