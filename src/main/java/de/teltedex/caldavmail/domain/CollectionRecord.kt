/*
 * Data holder for one stored record; by default, a new record is dirty, not deleted, disabled and
 * conflict-free, at revision 0 and version 1.
 */
package de.teltedex.caldavmail.domain

data class CollectionRecord(
    val type: String,
    val id: String,
    val payload: String,
    val revision: Long = 0,
    val version: Long = 1,
    val dirty: Boolean = true,
    val deleted: Boolean = false,
    val enabled: Boolean = false,
    val conflict: CollectionRemote? = null,
    val minimumFormatVersion: Int = 1
)
