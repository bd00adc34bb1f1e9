package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts(
    private val collection: MorgaOwnedCollection,
    private val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    private val repository: AddressBookRepository,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
) {
    private val privateRows = LinkedHashMap<Pair<String, String>, MorgaSyncRecord>()
    private val departures = LinkedHashMap<String, CollectionDeparture>()

    suspend fun synchronize(): MorgaDavContactSyncResult {
        // Interrupted operations are finished before private rows and resource states are read, so
        // this pass starts from their outcome.
        recover { operation, receipt -> synchronizeOperation(operation, receipt) }
        pullPrivate()
        var states = current()
        val conflicts = mutableListOf<MorgaDavContactConflict>()
        var received = 0
        var published = 0
        // Resources bound to contacts that left this book: retire them once the local copy is gone,
        // otherwise report the move as a conflict.
        for (state in states.filter { value ->
            value.records.any { it.type == "contact.card" && departures.containsKey(it.id) }
        }) {
            // Throws unless the state is bound to exactly one record.
            val id = state.records.single().id
            val local = repository.store.snapshot().records.singleOrNull { it.id == id && belongsToBook(it) }
            // Retirement needs a settled resource, a confirmed departure and no copy left in this
            // book; any other case becomes a conflict.
            if (!state.pending && hasConfirmedDeparture(state, departures) && local == null) {
                val pending = pending("publish", state.uri, state.revision, emptyList())
                val durable = begin(pending)
                resources.operations().retireMoved(
                    pending.id,
                    pending.uri,
                    pending.expectedDavRevision,
                    pending.expectedSyncRevision,
                    durable,
                )
                // Runs recovery again so the retirement just begun is completed in this pass.
                recover { operation, receipt -> synchronizeRetirement(operation, receipt) }
                published += 1
            } else {
                conflicts += snapshotConflict(
                    state = state,
                    id = id,
                    local = local,
                    privateRow = null,
                    remote = rawCard(resources.resource(state.uri, state.revision)),
                    reason = "collection_moved",
                )
            }
        }
        for (state in states.filter { it.pending }) {
            // Pending states tied to departed contacts were already handled by the loop above.
            if (state.records.none { departures.containsKey(it.id) }) {
                val value = candidate(state, states)
                val conflict = conflict(value)
                if (conflict == null) {
                    receive(value, null)
                    received += 1
                } else {
                    conflicts += conflict
                }
            }
        }
        // Receiving or retiring changes resource bindings, so states are re-read before
        // publishing.
        if (received > 0 || published > 0) states = current()
        // Departed contacts still present locally are reported unless already in conflict.
        for (departure in departures.values) {
            val local = repository.store.snapshot().records
                .singleOrNull { it.id == departure.id && belongsToBook(it) } ?: continue
            if (conflicts.none { it.contactId == departure.id }) {
                // No resource exists for this contact, so the conflict gets a placeholder at
                // revision 0 under "<id>.vcf".
                conflicts += snapshotConflict(
                    state = MorgaDavResourceState(
                        uri = "${local.id}.vcf",
                        revision = 0,
                        deleted = false,
                        contentHash = null,
                        baseline = null,
                        pending = false,
                        records = emptyList(),
                    ),
                    id = local.id,
                    local = local,
                    privateRow = null,
                    remote = null,
                    reason = "collection_moved",
                )
            }
        }
        val blocked = conflicts.map(MorgaDavContactConflict::contactId).toHashSet()
        // A remote UID collision also holds back every other local card with that UID.
        val blockedUids = conflicts
            .filter { it.reason == "uid_collision" }
            .mapNotNull { it.remote?.uid }
            .toHashSet()
        val snapshot = repository.store.snapshot()
        val localContacts = snapshot.records.filter {
            it.type == "contact.card" && AddressBookRepository.childBookId(it.type, it.payload) == collection.id
        }
        // Example: two live cards sharing one UID are both reported as uid_collision, and neither
        // is published.
        val duplicateLocalUids = localContacts
            .filterNot { it.deleted }
            .groupBy { card(it.payload).uid }
            .filterValues { it.size > 1 }
            .keys
        for (local in localContacts) {
            if (local.id in blocked || local.conflict != null) continue
            if (!local.deleted && card(local.payload).uid in blockedUids) continue
            val direct = states.filter { state ->
                state.records.any { it.type == "contact.card" && it.id == local.id }
            }
            // At most one live resource may be bound to a contact; anything more throws.
            require(direct.count { !it.deleted } <= 1) { "Mehrdeutige DAV-Kontaktbindung." }
            // Fallback order: the live binding, then the only deleted binding, then an unbound
            // settled tombstone at "<id>.vcf".
            val remote = direct.firstOrNull { !it.deleted }
                ?: direct.singleOrNull()
                ?: states.singleOrNull { state ->
                    state.uri == "${local.id}.vcf" && state.deleted && !state.pending && state.records.isEmpty()
                }
            // Pending remote changes must be received before anything is published over them.
            if (remote?.pending == true) continue
            // Deleted on both sides, so there is nothing to publish.
            if (local.deleted && remote == null) continue
            val localBase = privateRows["contact.card" to local.id]
            if (!local.deleted && card(local.payload).uid in duplicateLocalUids) {
                val placeholder = remote ?: MorgaDavResourceState(
                    uri = "${local.id}.vcf",
                    revision = 0,
                    deleted = false,
                    contentHash = null,
                    baseline = null,
                    pending = false,
                    records = emptyList(),
                )
                conflicts += snapshotConflict(
                    state = placeholder,
                    id = local.id,
                    local = local,
                    privateRow = localBase,
                    remote = remote?.let { rawCard(resources.resource(it.uri, it.revision)) },
                    reason = "uid_collision",
                )
                continue
            }
            val raw = if (local.deleted) null else card(local.payload).raw
            // For a deleted card only the deleted flags are compared, not the hash.
            val sameContent = remote != null &&
                remote.deleted == local.deleted &&
                (raw == null || remote.contentHash == service.plaintextHash(raw))
            val baselineAligned = remote?.records?.singleOrNull()?.boundRevision == localBase?.revision
            // Publishing is skipped only when content, bound revision and the dirty flag all
            // agree.
            if (sameContent && baselineAligned && !local.dirty) continue
            publish(local, localBase, remote)
            published += 1
        }
        return MorgaDavContactSyncResult(published, received, conflicts)
    }

}
