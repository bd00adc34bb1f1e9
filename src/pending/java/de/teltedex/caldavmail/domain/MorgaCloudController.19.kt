package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

class MorgaCloudController(
    internal val service: MorgaCloudService,
    internal val vaultStateStore: MorgaVaultStateStore,
    private val inventoryOperations: () -> MorgaOwnedInventoryOperationStore,
) {

    // Prepares the owned inventory under the cloud mutex. It checks the session and vault state,
    // finishes any pending submission, loads the remote records and team calendars, and commits
    // the result.
    suspend fun prepareOwnedInventory(
        eventStore: CalendarEventStore,
        repository: AddressBookRepository,
    ): MorgaOwnedInventoryReceipt = cloudOwnedInventoryMutex.withLock {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        require(repository.scope == session.userId)
        // Vault state saved for another user counts as locked.
        val state = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: throw IllegalStateException("Bitte zuerst den MOrga-Tresor entsperren.")
        val operations = inventoryOperations()
        // A stored submission is retried before anything else. Only a definite rejection lets a
        // fresh inventory replace it; any other failure is rethrown, because the server may
        // already have applied it.
        operations.load(session.userId)?.let { pending ->
            try {
                return@withLock commitOwnedInventory(session, operations, pending)
            } catch (error: MorgaOwnedInventoryFailure) {
                if (!error.definitelyRejected) throw error
            }
        }
        requireCurrentAccount(session)
        val inventory = service.ownedInventory(session)
        // True when a required team calendar has no live "morga" collection yet.
        val hasRequiredTeamCalendars = inventory.requiredTeamCalendars.any { requiredTeamCalendarId ->
            inventory.collections.none { collection ->
                collection.teamCalendarId == requiredTeamCalendarId &&
                    collection.origin == "morga" &&
                    !collection.deleted
            }
        }
        val serverCurrent = inventory.version == 1 &&
            inventory.inventoryRevision != null &&
            inventory.inventoryRevision == inventory.recordRevision &&
            hasRequiredTeamCalendars
        // When the revisions match, no records are downloaded. The submission carries only a fresh
        // record id, empty lists and the "teams" tag.
        if (serverCurrent) {
            val repair = MorgaOwnedInventorySubmission(
                inventory.recordRevision,
                inventory.generation,
                newCalendarRecordId(),
                emptyList(),
                emptyList(),
                "teams",
            )
            return@withLock commitOwnedInventory(session, operations, repair)
        }
        // The account is checked before and after every page, so a sign-in change during the
        // download aborts before its records are used.
        val records = collectOwnedInventoryRecords(inventory.recordRevision) { revision ->
            requireCurrentAccount(session)
            service.downloadSyncRecords(session, revision).also {
                requireCurrentAccount(session)
            }
        }
        val legacyTransport = collectionTransport(session, state.vaultKey) { record, vaultKey ->
            checkWireRecord(record, vaultKey)
        }
        val originalTransport = (eventStore as? EncryptedCalendarEventStore)?.let { originalStore ->
            CalendarOriginalDownloadTransport(legacyTransport, service, session, state.vaultKey, originalStore.originalDocuments, true) {
                requireCurrentAccount(session)
            }
        }
        val decodable = setOf(
            "contact.addressbook",
            "contact.card",
            "contact.carddav-origin",
            "calendar.source",
            "calendar.event",
        )
        val decodedRecords = records.map { record ->
            val payload = if (record.deleted || record.type !in decodable) {
                ""
            } else {
                // Format-version 2 calendar records need the original-document transport. It
                // exists only for an EncryptedCalendarEventStore, so other stores fail here.
                val transport = if (
                    (record.type == "calendar.source" || record.type == "calendar.event") &&
                    record.formatVersion == 2
                ) originalTransport else legacyTransport
                require(transport != null) { "Die Inventur benötigt den vorhandenen Kalenderoriginalspeicher." }
                transport.validateRecord(record)
                transport.decode(record).also { payload ->
                    if (record.type == "contact.addressbook" ||
                        record.type == "contact.card" ||
                        record.type == "contact.carddav-origin"
                    ) {
                        repository.validateRemote(record, payload)
                    }
                    requireCurrentAccount(session)
                }
            }
            MorgaDecodedInventoryRecord(record, payload)
        }
        val remoteOriginalSources = decodedRecords
            .filter { it.wire.type == "calendar.source" && !it.wire.deleted && it.wire.formatVersion == 2 }
            .map { CalendarOriginalSourcePayload.decode(it.wire.id, it.payload, it.wire.revision) }
        val remoteOriginalEvents = decodedRecords
            .filter { it.wire.type == "calendar.event" && !it.wire.deleted && it.wire.formatVersion == 2 }
            .map { CalendarEventStoreCodec.decodeRecord(it.payload, it.wire.revision, false) }
        // The cohort is checked only when version-2 calendar records exist, so a store without
        // originals passes when there are none.
        if (remoteOriginalSources.isNotEmpty() || remoteOriginalEvents.isNotEmpty()) {
            val store = (eventStore as? EncryptedCalendarEventStore)?.originalDocuments
                ?: throw IllegalStateException("Der Kalenderoriginalspeicher fehlt.")
            validateSourceCohort(store, remoteOriginalSources, remoteOriginalEvents)
        }
        val books = repository.books()
            .filter { it.source != null }
            .mapTo(linkedSetOf()) { it.id }
        // Team calendars are fetched only when the inventory requires some.
        val teamCollections = if (inventory.requiredTeamCalendars.isEmpty()) {
            emptyList()
        } else {
            service.listOwnedTeamCalendars(session, state.vaultKey).filter { it.kind == "team" }.map { team ->
                val baseId = inventory.collections.singleOrNull { it.teamCalendarId == team.id }?.id ?: team.id
                MorgaOwnedCollection(
                    id = baseId,
                    kind = "calendar",
                    origin = "morga",
                    teamCalendarId = team.id,
                )
            }
        }
        requireCurrentAccount(session)
        val plan = planOwnedInventory(inventory, decodedRecords, books, teamCollections, newCalendarRecordId())
        return@withLock commitOwnedInventory(session, operations, plan)
    }
}
