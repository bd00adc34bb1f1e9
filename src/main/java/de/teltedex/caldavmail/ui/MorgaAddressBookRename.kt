package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun renameBook(target: BookSelection, cloud: MorgaCloudController, name: String, i18n: MorgaI18n, renaming: MutableState<BookSelection?>) {
    // Non-local books may only be changed while the saved session belongs to the book's account.
    if (target.repository.scope != "local") {
        val session = cloud.loadSavedSession()
        // A missing saved session also fails, because a null userId never equals a non-local
        // scope.
        if (session?.userId != target.repository.scope) {
            error(i18n.text("contacts.exchange_account_changed"))
        }
    }
    // Rename runs only after the account check, and renaming is cleared only if it succeeds.
    target.repository.rename(target.book, name)
    renaming.value = null
    syncManagedMorgaBook(cloud, target)
}
