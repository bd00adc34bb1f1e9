/*
 * Pairs a book selection with an optional set of contact ids.
 */
package de.teltedex.caldavmail.ui

data class ContactUpgradeRequest(
    val selection: BookSelection,
    val contactIds: Set<String>? = null
)
