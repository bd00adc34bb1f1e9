package de.teltedex.caldavmail.domain

/**
 * The cloud side of a local collection: records travel encrypted through the gateway, and every
 * remote payload must pass [validate] before the synchronizer applies it.
 */
internal class MorgaCollectionTransport(
    private val gateway: MorgaWireCollectionGateway,
    private val codec: MorgaWireCodec,
    private val validate: (MorgaSyncRecord, String) -> Unit,
) : CollectionTransport {
    override suspend fun pull(since: Long): MorgaSyncBatch = gateway.pull(since)

    // Deleted records carry no payload to check.
    override suspend fun validateRecord(record: MorgaSyncRecord) {
        if (!record.deleted) validate(record, decode(record))
    }

    override suspend fun decode(record: MorgaSyncRecord): String = codec.decrypt(record)

    override suspend fun push(records: List<CollectionRecord>): MorgaSyncApplyResult =
        gateway.push(
            records,
            records.map {
                MorgaSyncChange(it.type, it.id, it.revision, it.deleted, if (it.deleted) null else codec.encrypt(it))
            },
        )
}
