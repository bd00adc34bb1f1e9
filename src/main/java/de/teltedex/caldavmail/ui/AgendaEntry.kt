package de.teltedex.caldavmail.ui

/**
 * The key pairs two strings; the account defaults to empty when not given.
 */
data class AgendaEntry(
    val key: Pair<String, String>,
    val title: String,
    val path: String,
    /** Sort key; 0 means the entry has no date. */
    val stamp: Long,
    val category: AgendaCategory,
    val account: String = "",
)
