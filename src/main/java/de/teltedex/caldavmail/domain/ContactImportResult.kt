/*
 * Carries the three counts one contact import reports.
 */
package de.teltedex.caldavmail.domain

data class ContactImportResult(
    val imported: Int,
    val duplicates: Int,
    val uidConflicts: Int,
)
