/*
 * Pairs a cloud session with a vault snapshot, its revision and a message key.
 */
package de.teltedex.caldavmail.domain

data class MorgaVaultSyncResult(
    val session: MorgaCloudSession,
    val snapshot: MorgaVaultSnapshot,
    val revision: Long,
    val messageKey: String,
)
