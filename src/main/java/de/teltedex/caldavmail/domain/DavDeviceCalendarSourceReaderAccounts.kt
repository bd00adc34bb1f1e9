/*
 * Lists the account drafts held by the default account store.
 */
package de.teltedex.caldavmail.domain

private suspend fun loadAccountDrafts(): List<AccountDraft> {
    val store = defaultAccountStore()
    return store.list()
}
