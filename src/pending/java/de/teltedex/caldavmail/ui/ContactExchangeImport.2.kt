package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal suspend fun importContacts(
    i18n: MorgaI18n,
    files: ExchangeFiles,
    status: MutableState<String?>,
    target: BookSelection,
) {
    // Contacts are loaded before exportCards runs, and the account check is passed as a lambda for
    // it to invoke.
    exportCards(i18n, files, status, target.book.name, target.repository.contacts(target.book.id).map { it.card }) { checkExchangeAccount(i18n, target) }
}
