package de.teltedex.caldavmail.domain

/**
 * Counts of imported, duplicate and unconfirmed entries from a vCard import.
 */
data class DeviceVCardImportResult(
    val imported: Int,
    val duplicates: Int,
    val unconfirmed: Int,
)
