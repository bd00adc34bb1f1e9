package de.teltedex.caldavmail.domain

// This file shows part 28 of MorgaCloudController: the note and calendar series link
// synchronisation entry points and the builder for the collection transport they use.
// Members used here and declared in other parts:
// suspend fun loadFreshSession(): MorgaCloudSession?
// suspend fun requireCurrentAccount(session: MorgaCloudSession)
class MorgaCloudController(
    private val service: MorgaCloudService,
    private val vaultStateStore: MorgaVaultStateStore,
    private val inventoryOperations: () -> MorgaOwnedInventoryOperationStore,
) {
    suspend fun synchronizeNotes(repository: NotesRepository): CollectionSyncResult {
        val session = loadFreshSession() ?: error("Bitte zuerst bei MOrga anmelden.")
        // A repository scoped to another user fails here, before the vault or network is touched.
        require(repository.scope == session.userId)
        // Vault state saved for a different user counts as locked.
        val state = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
        // Reminders are rescheduled only after synchronize returns normally; a thrown sync skips
        // them.
        return repository.synchronize(
            collectionTransport(session, state.vaultKey) { remote, payload ->
                val payloadRevision = typedPayloadRevision(payload, "notes") ?: error("Invalid remote note payload")
                // The record's update time, cut to whole seconds, must equal the revision stored
                // in the payload; a mismatch throws IllegalArgumentException.
                require(remote.updatedAt.toInstant().epochSeconds == payloadRevision)
            },
        ).also { scheduleNotesReminders(repository.scope) }
    }

    internal suspend fun synchronizeCalendarSeriesLinks(
        repository: CalendarSeriesLinkRepository,
    ): CollectionSyncResult {
        // Unlike notes, a missing session throws CloudSignInRequired rather than
        // IllegalStateException.
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        require(repository.scope == session.userId)
        val state = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
        return repository.synchronize(
            collectionTransport(session, state.vaultKey) { remote, payload ->
                val payloadRevision =
                    typedPayloadRevision(payload, "calendar-series-links") ?: error("Invalid remote link payload")
                require(remote.updatedAt.toInstant().epochSeconds == payloadRevision)
            },
        )
    }

    /**
     * Both callers shown leave inventoryBooks at its default, an empty list.
     */
    private fun collectionTransport(
        session: MorgaCloudSession,
        vaultKey: String,
        inventoryBooks: suspend () -> List<AddressBook> = { emptyList() },
        validate: (MorgaSyncRecord, String) -> Unit,
    ): CollectionTransport {
        val inventory = MorgaOwnedSyncAnnotations(
            service = service,
            session = session,
            operationStore = inventoryOperations,
            inventoryBooks = inventoryBooks,
            // Checks again that the session still belongs to the current account.
            requireCurrentAccount = { requireCurrentAccount(session) },
        )
        return MorgaCollectionTransport(
            MorgaWireCollectionGateway(service, session.bearerToken, inventory),
            MorgaWireCodec(vaultKey),
            validate,
        )
    }
}
