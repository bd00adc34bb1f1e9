/*
 * Lists account drafts by delegating to the default account store.
 */
package de.teltedex.caldavmail.domain

suspend fun listAccounts(): List<AccountDraft> =
    defaultAccountStore().list()
