/*
 * Holds a contact's email addresses and phone numbers, each defaulting to an empty list.
 */
package de.teltedex.caldavmail.ui

data class ContactChannels(
    val emails: List<String> = emptyList(),
    val phones: List<String> = emptyList()
)
