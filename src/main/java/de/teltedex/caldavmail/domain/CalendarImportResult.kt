/*
 * Tallies imported, duplicate and conflicting items from one import, plus a sourceChanged flag
 * that stays false unless set.
 */
package de.teltedex.caldavmail.domain

data class CalendarImportResult(
    val imported: Int,
    val duplicates: Int,
    val conflicts: Int,
    val sourceChanged: Boolean = false,
)
