/*
 * Groups the set of record ids that share one calendar UID.
 */
package de.teltedex.caldavmail.domain

internal data class CalendarDavFamily(
    val uid: String,
    val recordIds: Set<String>,
)
