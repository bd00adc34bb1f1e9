/*
 * Holds one team record's revision state and optional content.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamRecord(
    val id: String,
    val revision: Long,
    val keyEpoch: Long,
    val formatVersion: Int,
    val deleted: Boolean,
    val busy: String?,
    val details: String?,
) {
    /**
     * Prints no field values, including busy and details.
     */
    override fun toString(): String =
        "MorgaDavTeamRecord([redacted])"
}
