package de.teltedex.caldavmail.domain

/**
 * Pulls and pushes the sync records of one signed-in session; pushed changes pass through the
 * owned-inventory annotations first, which also learn what the server applied.
 */
internal class MorgaWireCollectionGateway(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val inventory: CollectionInventoryAnnotations,
) {
    suspend fun pull(since: Long): MorgaSyncBatch = service.downloadSyncRecords(session, since)

    suspend fun push(records: List<CollectionRecord>, changes: List<MorgaSyncChange>): MorgaSyncApplyResult =
        service.pushSyncRecords(session, inventory.annotate(records, changes)).also(inventory::acknowledged)
}
