/*
 * Reports a status string with optional fingerprint and receipts; teamReceipt defaults to null and
 * epochClosed to false.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavRecoveryStatus(
    val status: String,
    val fingerprint: String?,
    val receipt: MorgaDavOperationReceipt?,
    val teamReceipt: MorgaDavTeamReceipt? = null,
    val epochClosed: Boolean = false,
)
