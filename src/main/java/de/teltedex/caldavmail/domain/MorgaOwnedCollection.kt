/*
 * Describes one owned collection: its kind, origin, revision, deletion flag, key epoch, DAV and
 * team-calendar settings, and retention.
 */
package de.teltedex.caldavmail.domain

data class MorgaOwnedCollection(
    val id: String,
    val kind: String,
    val origin: String,
    val revision: Long = 0,
    val deleted: Boolean = false,
    val keyEpoch: Long = 1,
    val davEnabled: Boolean = false,
    val teamCalendarId: String? = null,
    val displayName: String? = null,
    val retained: Boolean = false
)
