/*
 * Connection and sync settings for one address book; writable defaults to true, preferred vCard
 * version to null.
 */
package de.teltedex.caldavmail.domain

data class AddressBookSource(
    val url: String,
    val username: String,
    val password: String,
    val writable: Boolean = true,
    val preferredVCardVersion: String? = null,
    val syncIntervalMinutes: Int = DEFAULT_SYNC_INTERVAL_MINUTES,
)
