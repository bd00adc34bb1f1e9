package de.teltedex.caldavmail.domain

/**
 * Outcome of a batch: each ID lands in succeeded, failed or uncertain; lastFailure holds only the
 * most recent error.
 */
data class MailBatchResult(
    val succeeded: Set<String>,
    val failed: Set<String>,
    val lastFailure: Exception?,
    /** IDs with indeterminate outcome. */
    val uncertain: Set<String> = emptySet(),
    /** Transfer targets for uncertain IDs. */
    val transferTargets: Map<String, MailTransferTarget> = emptyMap(),
)
