package de.teltedex.caldavmail.domain

data class AccountMailSearchPage(
    val hits: List<AccountMailSearchHit>,
    /** Null when there is no further page. */
    val next: AccountMailSearchCursor?,
    val failedFolders: List<String>,
)
