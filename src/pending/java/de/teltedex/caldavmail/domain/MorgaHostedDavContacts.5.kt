package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts(
    private val collection: MorgaOwnedCollection,
    private val repository: AddressBookRepository,
    private val privateStore: PrivateReplicatedLogStore,
    private val details: MorgaPrivateRecordStore<ContactDetails>,
    private val contactKeys: XChaCha20Poly1305,
    private val stateKeys: XChaCha20Poly1305,
    private val recover: suspend ((MorgaDavPendingOperation, MorgaDavOperationReceipt?) -> Unit) -> Unit,
    private val departures: LinkedHashMap<String, CollectionDeparture>
) {
    private val privateRows = LinkedHashMap<Pair<String, String>, MorgaSyncRecord>()

    suspend fun resolve(
        reviewed: MorgaDavContactConflict,
        choice: MorgaDavConflictResolution
    ): MorgaDavContactSyncResult {
        // The conflict is only accepted for this collection and its current key epoch.
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch)
        // These two reasons need the contact mapping fixed first, so they cannot be settled by
        // choosing a side.
        require(reviewed.reason !in setOf("uid_collision", "collection_moved")) {
            "Bitte zuerst die Kontaktzuordnung bereinigen und den Vergleich aktualisieren."
        }
        // Pending operations are replayed before the fresh pull, so the comparison below sees
        // their results.
        recover { operation, receipt -> pullPrivate(operation, receipt) }
        pullPrivate()
        val states = current()
        val state = states.single { it.uri == reviewed.uri }
        require(state.records.none { departures.containsKey(it.id) }) {
            "Der Kontakt wurde inzwischen in einen anderen Bestand verschoben."
        }
        val candidate = candidate(state, states)
        require(!candidate.identityCollision) {
            "Diese Kontakt-UID gehört bereits zu einer anderen DAV-Ressource."
        }
        // Every version captured when the conflict was reviewed must still match. A missing local
        // or private row counts as 0. Any drift rejects the choice and asks for a new comparison.
        require(
            state.pending &&
                state.revision == reviewed.davRevision &&
                candidate.id == reviewed.contactId &&
                (candidate.local?.version ?: 0L) == reviewed.localVersion &&
                (candidate.privateRow?.revision ?: 0L) == reviewed.privateRevision &&
                candidate.local?.conflict == null
        ) { "Die Kontaktfassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
        receive(candidate, choice)
        // Only a LOCAL choice uploads; the other choices end once the record is received.
        if (choice != MorgaDavConflictResolution.LOCAL) {
            return MorgaDavContactSyncResult(uploaded = 0, received = 1, conflicts = emptyList())
        }
        // The state is read again because receiving has changed it.
        val accepted = current().single { it.uri == reviewed.uri }
        val snapshot = repository.store.snapshot()
        val local = snapshot.records.single { it.type == "contact.card" && it.id == candidate.id }
        // A conflict that appeared while receiving is reported instead of publishing over it.
        if (local.conflict != null) {
            return MorgaDavContactSyncResult(
                uploaded = 0,
                received = 1,
                conflicts = listOf(
                    snapshotConflict(
                        accepted,
                        local.id,
                        local,
                        privateRows[local.type to local.id],
                        candidate.remote,
                        "cloud_conflict"
                    )
                )
            )
        }
        val privateRow = privateRows[local.type to local.id]
        publish(local, privateRow, accepted)
        return MorgaDavContactSyncResult(uploaded = if (choice == MorgaDavConflictResolution.LOCAL) 1 else 0, received = 1, conflicts = emptyList())
    }
}
