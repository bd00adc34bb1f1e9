package de.teltedex.caldavmail.domain

/**
 * Receipt of one DAV operation; replayed marks a repeat of an earlier operation.
 */
data class MorgaDavOperationReceipt(
    val davRevision: Long,
    val sync: MorgaSyncApplyResult,
    val replayed: Boolean
)
