/*
 * Holds one postal entry: its row id, ordinal and formatted text, which may be null.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactPostal(
    val rowId: Long,
    val ordinal: Int,
    val formatted: String?,
)
