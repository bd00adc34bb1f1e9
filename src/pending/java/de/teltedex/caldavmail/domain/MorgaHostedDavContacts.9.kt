package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts(
    private val collection: MorgaOwnedCollection,
    private val key: String,
    private val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
    private val guard: suspend () -> Unit
) {
    private var syncRevision: Long? = null

    private suspend fun publish(
        local: CollectionRecord,
        privateRow: MorgaSyncRecord?,
        state: MorgaDavResourceState?
    ) {
        guard()
        assertOwnBook()
        // Only dirty cards produce a change; a deleted card is sent as a tombstone without
        // ciphertext.
        val change = if (!local.dirty) null else MorgaSyncChange(
            entity = "contact.card",
            entityId = local.id,
            expectedRevision = privateRow?.revision ?: 0,
            tombstone = local.deleted,
            payloadCiphertext = if (local.deleted) null else service.encryptVault(local.id, local.payload, key),
            collectionId = collection.id
        )
        // A clean card with no synced row has nothing to send and nothing to bind, so this call
        // fails with IllegalArgumentException.
        require(privateRow != null || change != null)
        val raw = if (local.deleted) null else card(local.payload).raw
        val stamps = if (change == null) emptyList() else listOf(
            MorgaDavSentRecord(local.type, local.id, change.expectedRevision, local.version, 1)
        )
        // A card with no server state gets the URI "<id>.vcf" and expected DAV revision 0.
        val uri = state?.uri ?: "${local.id}.vcf"
        val operation = pending("publish", uri, state?.revision ?: 0, stamps)
        // The operation is made durable before the server call, so a publish interrupted midway
        // can be found again by recovery.
        val durable = begin(operation)
        resources.operations().publish(
            operationId = operation.id,
            uri = operation.uri,
            expectedDavRevision = operation.expectedDavRevision,
            expectedSyncRevision = operation.expectedSyncRevision,
            originalPayloadBase64 = raw?.encodeToByteArray()?.let(::calendarOriginalBase64),
            bindings = listOf(
                MorgaDavPublicationBinding(
                    "contact.card",
                    local.id,
                    privateRow?.revision ?: 0L
                )
            ),
            currentObjects = change?.let { listOf(it) },
            operationDurability = durable
        )
        recover { _, _ -> }
    }

    /**
     * requireNotNull throws until syncRevision is set, so no operation can be built before then.
     */
    private fun pending(
        action: String,
        uri: String,
        revision: Long,
        records: List<MorgaDavSentRecord>,
        resolution: MorgaDavConflictResolution? = null
    ) = MorgaDavPendingOperation(
        id = newCalendarRecordId(),
        collectionId = collection.id,
        keyEpoch = collection.keyEpoch,
        action = action,
        uri = uri,
        expectedDavRevision = revision,
        expectedSyncRevision = requireNotNull(syncRevision),
        sentRecords = records,
        resolution = resolution
    )
}
