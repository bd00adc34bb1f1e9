/*
 * Upgrade run outcome: saved entries, verification and failure maps keyed by string, and a
 * backup-cancelled flag.
 */
package de.teltedex.caldavmail.domain

data class ContactUpgradeResult(
    val saved: List<String>,
    val verified: Map<String, ContactUpgradeVerification>,
    val failures: Map<String, String>,
    val backupCancelled: Boolean = false,
)
