package de.teltedex.caldavmail.domain

/** Ergebnis eines angewendeten Sync-Batches mit den neuen Serverrevisionen. */
data class MorgaSyncApplyResult(
    val revisions: Map<String, Long>,
    val currentRevision: Long,
    val applied: List<MorgaSyncAppliedRecord>? = null
)
