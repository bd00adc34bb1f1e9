/*
 * Identifies an applied record by type and id, with its revision.
 */
package de.teltedex.caldavmail.domain

data class MorgaSyncAppliedRecord(
    val type: String,
    val id: String,
    val revision: Long
)
