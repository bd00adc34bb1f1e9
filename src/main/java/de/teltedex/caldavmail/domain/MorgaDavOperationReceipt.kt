/*
 * Checks a DAV operation receipt against the expected DAV and sync revisions and the records
 * involved, throwing IllegalArgumentException through require when any rule fails.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavOperationReceipt(
    val davRevision: Long,
    val sync: MorgaSyncApplyResult,
    val replayed: Boolean
)

fun validateMorgaDavReceipt(
    value: MorgaDavOperationReceipt,
    action: String,
    expectedDav: Long,
    expectedSync: Long,
    records: List<CollectionRecord>,
) {
    /**
     * An empty_source receipt needs zero DAV revisions, at least one record, and a sync revision
     * beyond expectedSync.
     */
    if (action == "empty_source") {
        require(expectedDav == 0L && value.davRevision == 0L && records.isNotEmpty())
        require(
            value.sync.currentRevision > expectedSync &&
                value.sync.applied.orEmpty().all { it.revision > expectedSync },
        )
    } else {
        // For other actions, the DAV revision must be positive and not behind expectedDav; receive
        // must match exactly, so an expected 5 accepts only 5.
        require(
            value.davRevision > 0L &&
                value.davRevision >= expectedDav &&
                (action != "receive" || value.davRevision == expectedDav),
        )
    }
    require(value.sync.currentRevision >= expectedSync)
    value.sync.validatedRevisions(records)
    /**
     * Without records, the sync revision must stay at expectedSync.
     */
    require(records.isNotEmpty() || value.sync.currentRevision == expectedSync)
}
