/*
 * Server link for sync: pull pages since a revision, validate and decode records, and push
 * batches.
 */
package de.teltedex.caldavmail.domain

interface CollectionTransport {
    suspend fun pull(since: Long): MorgaSyncBatch
    /**
     * By default this runs the action directly, with no extra wrapping.
     */
    suspend fun <T> commitLocally(action: suspend () -> T): T = action()
    suspend fun validateRecord(record: MorgaSyncRecord) = Unit
    suspend fun decode(record: MorgaSyncRecord): String
    suspend fun push(records: List<CollectionRecord>): MorgaSyncApplyResult
}
