/*
 * Pairs a CalendarEvent with storage and sync bookkeeping; by default a record is clean, not
 * deleted, at local version 1 and remote revision 0.
 */
package de.teltedex.caldavmail.domain

data class StoredCalendarEvent(
    val recordId: String,
    val sourceId: String,
    val event: CalendarEvent,
    val remoteRevision: Long = 0,
    val dirty: Boolean = false,
    val deleted: Boolean = false,
    val modifiedAtEpochMillis: Long = 0,
    val localVersion: Long = 1,
    val conflict: CollectionRemote? = null,
    val original: CalendarOriginalLink? = null,
)
