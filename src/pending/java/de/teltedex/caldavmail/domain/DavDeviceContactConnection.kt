package de.teltedex.caldavmail.domain



data class DavDeviceContactConnection(
    val previous: DavDeviceContactSetup,
    val target: DavDeviceContactSetup,
    val direction: DavDeviceDirection,
    val nativeRevision: String,
    val remoteRevision: String,
    val localRevision: String,
    val rows: List<DavDeviceContactConnectionRow>,
    val extra: List<DavDeviceOperation> = emptyList(),
    val previousDirection: DavDeviceDirection? = null,
) {
    fun encode(): String {
        previous.validate()
        target.validate()
        require(previous.username == target.username && previous.repositoryScope == target.repositoryScope)
        // Each revision must be exactly 64 lowercase hex characters.
        require(listOf(nativeRevision, remoteRevision, localRevision).all { it.matches(Regex("[0-9a-f]{64}")) })
        require(rows.size <= 100_000 && rows.distinctBy { it.entityKey }.size == rows.size)
        // A previous direction is only allowed when the setup is unchanged and the direction
        // differs; && binds tighter than ||, so null always passes.
        require(previousDirection == null || previous == target && previousDirection != direction)
        // The optional previous direction is appended last, giving nine fields without it and ten
        // with it, matching decode's 9..10 range.
        return CollectionFields.encode(*(listOf("dav-contact-connection-v1", previous.encode(), target.encode(), direction.name, nativeRevision, remoteRevision, localRevision, CollectionFields.encode(*rows.map(DavDeviceContactConnectionRow::encode).toTypedArray()), CollectionFields.encode(*extra.map(DavDeviceOperation::encode).toTypedArray())) + listOfNotNull(previousDirection?.name)).toTypedArray())
    }
    /**
     * Decoding re-encodes the result and requires it to equal the input, so any non-canonical
     * text, bad revision, duplicate row key or unknown direction name is rejected rather than
     * accepted.
     */
    companion object { fun decode(raw: String): DavDeviceContactConnection { val f = CollectionFields.decode(raw); require(f.size in 9..10 && f[0] == "dav-contact-connection-v1"); return DavDeviceContactConnection(DavDeviceContactSetup.decode(f[1]), DavDeviceContactSetup.decode(f[2]), DavDeviceDirection.valueOf(f[3]), f[4], f[5], f[6], CollectionFields.decode(f[7]).map(DavDeviceContactConnectionRow::decode), CollectionFields.decode(f[8]).map(DavDeviceOperation::decode), f.getOrNull(9)?.let { DavDeviceDirection.valueOf(it) }).also { require(it.encode() == raw) } } }
}

private val contactConnectionPrefix = CollectionFields.encode("dav-contact-connection-v1")

internal fun DavDeviceOperation.isContactConnection() =
    kind == DavDeviceOperationKind.CONFIGURE_CALENDAR && payloadReference.startsWith(contactConnectionPrefix)

internal fun DavDeviceBinding.pendingContactConnection() = operations.singleOrNull {
    it.isContactConnection() && it.generation == generation && it.state == DavDeviceOperationState.PREPARED
}

/**
 * With no confirmed connection the epoch defaults to 1, so operations from generation 1 on count
 * as current.
 */
internal fun DavDeviceBinding.contactConnectionEpoch() = operations
    .filter { it.isContactConnection() && it.state == DavDeviceOperationState.CONFIRMED }
    .maxOfOrNull(DavDeviceOperation::generation) ?: 1L

/**
 * Contact operations older than the pending connection, or the last confirmed one, are treated as
 * stale.
 */
internal fun DavDeviceBinding.currentContactOperation(operation: DavDeviceOperation) =
    !operation.isContactConnection() && operation.generation >= (pendingContactConnection()?.generation ?: contactConnectionEpoch())

internal fun DavDeviceBinding.contactOwnedSetup() =
    pendingContactConnection()?.let { DavDeviceContactConnection.decode(it.payloadReference).target } ?: contactSetup()

// Checks whether [next] is a valid prepare, cancel or confirm step of a contact connection started from [before].
fun davDeviceContactConnectionTransition(before: DavDeviceBinding, next: DavDeviceBinding): Boolean = runCatching {
    require(before.source.kind == DavDeviceKind.ADDRESS_BOOK)
    val pending = before.pendingContactConnection()
    if (pending == null) {
        // Exactly one operation must be new; zero or several added operations make single() throw
        // and the transition is rejected.
        val operation = next.operations.filterNot { candidate -> before.operations.any { it.id == candidate.id } }.single()
        val payload = DavDeviceContactConnection.decode(operation.payloadReference)
        // A null previousDirection marks a connection on a released, detached source; otherwise it
        // replaces the active setup, which must be seeded, settled and running in the recorded
        // direction.
        if (payload.previousDirection == null) {
            require(before.contactSourceReleased && before.phase == DavDevicePhase.DETACHED)
        } else {
            require(
                before.phase == DavDevicePhase.ACTIVE &&
                    !before.contactSourceReleased &&
                    before.initialSeedComplete &&
                    before.provider != null &&
                    payload.previousDirection == before.direction &&
                    !before.hasUnsettledContactOperations()
            )
        }
        require(
            operation.isContactConnection() &&
                operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
                operation.generation == before.generation + 1L &&
                operation.state == DavDeviceOperationState.PREPARED &&
                payload.previous == before.contactSetup() &&
                payload.rows.size == before.mappings.size
        )
        for (row in payload.rows) {
            // Every row must match exactly one existing mapping; with the size check above this
            // makes rows a one-to-one cover of the mappings.
            val mapping = before.mappings.single { it.entityKey == row.entityKey }
            val base = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
            val target = DavDeviceContactSourceCheckpoint.fromMapping(row.mapping)
            // Apart from book, remote version and operation id, the target checkpoint must equal
            // the current one, so a connection may only rebind rows to the new book.
            require(
                row.previousMappingDigest == davDeviceContactMappingDigest(mapping) &&
                    row.previousOperationId == base.operationId &&
                    target.copy(
                        bookId = base.bookId,
                        remoteVersion = base.remoteVersion,
                        operationId = base.operationId
                    ) == base &&
                    target.bookId == payload.target.bookId &&
                    target.operationId == if (row.pending == null) operation.id else base.operationId
            )
            row.pending?.let {
                require(
                    it.entityKey == row.entityKey && it.generation == operation.generation &&
                        it.origin == DavDeviceOperationOrigin.USER_CHANGE &&
                        it.state == DavDeviceOperationState.SUSPENDED &&
                        it.kind in setOf(
                            DavDeviceOperationKind.PULL_UPSERT,
                            DavDeviceOperationKind.PULL_DELETE,
                            DavDeviceOperationKind.PUSH_UPSERT,
                            DavDeviceOperationKind.PUSH_DELETE
                        )
                    )
            }
        }
        require(payload.extra.all {
            it.generation == operation.generation &&
                it.origin == DavDeviceOperationOrigin.USER_CHANGE &&
                it.state == DavDeviceOperationState.SUSPENDED &&
                it.kind in setOf(
                    DavDeviceOperationKind.PULL_UPSERT,
                    DavDeviceOperationKind.PULL_DELETE,
                    DavDeviceOperationKind.PUSH_UPSERT,
                    DavDeviceOperationKind.PUSH_DELETE
                )
        })
        // Preparing detaches the binding and releases the source in a single revision, bumping the
        // generation to match the new operation's.
        val expected = before.copy(
            phase = DavDevicePhase.DETACHED,
            generation = before.generation + 1L,
            revision = before.revision + 1L,
            operations = before.operations + operation,
            contactSourceReleased = true
        )
        next == expected
    } else {
        require(before.phase == DavDevicePhase.DETACHED && before.contactSourceReleased)
        val payload = DavDeviceContactConnection.decode(pending.payloadReference)
        // The pending operation must still be present in next; single() throws if it was removed.
        val operation = next.operations.single { it.id == pending.id }
        // Suspending cancels the connection: the binding returns to its previous phase and release
        // state, without changing mappings or direction.
        if (operation.state == DavDeviceOperationState.SUSPENDED) {
            val expectedOperation = pending.copy(state = DavDeviceOperationState.SUSPENDED)
            require(operation == expectedOperation)
            next == before.copy(
                phase = if (payload.previousDirection == null) DavDevicePhase.DETACHED else DavDevicePhase.ACTIVE,
                revision = before.revision + 1L,
                operations = before.operations.map { if (it.id == pending.id) operation else it },
                contactSourceReleased = payload.previousDirection == null
            )
        } else {
            // Any state other than SUSPENDED must be exactly CONFIRMED, and confirming also
            // requires the initial seed to be complete.
            val expectedOperation = pending.copy(state = DavDeviceOperationState.CONFIRMED)
            require(operation == expectedOperation && before.initialSeedComplete)
            next == before.copy(
                direction = payload.direction,
                phase = DavDevicePhase.ACTIVE,
                revision = before.revision + 1L,
                inventoryRevision = payload.nativeRevision,
                mappings = payload.rows.map(DavDeviceContactConnectionRow::mapping),
                operations = before.operations.map { if (it.id == pending.id) operation else it } +
                    payload.rows.mapNotNull(DavDeviceContactConnectionRow::pending) +
                    payload.extra,
                contactSourceReleased = false
            )
        }
    }
}.getOrDefault(false)
