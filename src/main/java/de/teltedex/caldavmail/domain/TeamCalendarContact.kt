/*
 * Holds a contact's status and an optional replacement fingerprint, both as plain strings.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarContact(
    val status: String,
    val replacementFingerprint: String = "",
)
