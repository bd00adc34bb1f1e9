package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts(
    private val collection: MorgaOwnedCollection,
    private val resources: MorgaHostedDavResources,
    private val repository: AddressBookRepository,
) {
    private val privateRows = LinkedHashMap<Pair<String, String>, MorgaSyncRecord>()
    private var syncRevision: Long? = null

    private suspend fun assertOwnBook() {
        // A book that is absent, or present more than once, skips the check.
        val book = repository.books().singleOrNull { it.id == collection.id } ?: return
        require(
            addressBookInventoryOrigin(
                book.source != null,
                book.readOnlyPublication,
            ) == "morga"
        ) {
            "Dieses Adressbuch gehört inzwischen zu einer anderen Quelle."
        }
    }

    private suspend fun current(): List<MorgaDavResourceState> {
        val result = mutableListOf<MorgaDavResourceState>()
        var after = ""
        var snapshot: MorgaDavStatePage? = null
        // All pages are read against the first page's snapshot and must match the known sync revision.
        do {
            val page = resources.current(
                after,
                snapshot = snapshot,
            )
            if (snapshot == null) {
                snapshot = page
            }
            // Any page whose revision differs from the stored one aborts the whole listing.
            require(page.syncRevision == syncRevision) {
                "Der Kontaktbestand wurde zwischenzeitlich geändert. Bitte erneut aktualisieren."
            }
            result += page.resources
            // Checked after every page, so a listing over 100,000 resources or a URI repeated
            // across pages fails before more pages are fetched.
            require(result.size <= 100_000 && result.distinctBy { it.uri }.size == result.size)
            after = page.nextAfter
        } while (page.hasMore)
        return result
    }

    private suspend fun candidate(
        state: MorgaDavResourceState,
        states: List<MorgaDavResourceState>,
    ): Candidate {
        require(state.records.size <= 1 && state.records.all { it.type == "contact.card" })
        val remote = rawCard(resources.resource(state.uri, state.revision))
        val local = repository.store.snapshot().records
        // Without a remote card there is nothing to match by UID.
        val matching = if (remote == null) emptyList() else local.filter { row ->
            row.type == "contact.card" &&
                !row.deleted &&
                AddressBookRepository.childBookId(row.type, row.payload) == collection.id &&
                card(row.payload).uid == remote.uid
        }
        // Without a binding or a unique UID match, the id is derived from the collection and resource URI.
        val id = state.records.singleOrNull()?.id ?: matching.singleOrNull()?.id
        ?: CollectionFields.encode(
            "hosted-dav-contact-v1",
            collection.id,
            state.uri,
        ).importedVCardUid().removePrefix("urn:uuid:")
        val row = local.singleOrNull { it.type == "contact.card" && it.id == id }
        // A reused id must point at an empty payload or a card of this collection, never at
        // another book's card.
        require(
            row == null ||
                row.payload.isEmpty() ||
                AddressBookRepository.childBookId(row.type, row.payload) == collection.id
        )
        // Ambiguous when several local cards share the remote UID, or hasOtherHostedDavBinding
        // finds another binding for the matched ids.
        val ambiguous = matching.size > 1 || (
            matching.size <= 1 && hasOtherHostedDavBinding(
                states,
                state.uri,
                "contact.card",
                matching.mapTo(hashSetOf()) { it.id },
            )
        )
        return Candidate(
            state = state,
            id = id,
            local = row,
            privateRow = privateRows["contact.card" to id],
            remote = remote,
            identityCollision = ambiguous,
        )
    }

    private fun conflict(value: Candidate): MorgaDavContactConflict? {
        val local = value.local
        // The first matching branch decides the reason, so an identity collision outranks every
        // other conflict and a clean candidate returns null.
        val reason = when {
            value.identityCollision -> "uid_collision"
            value.state.records.isNotEmpty() && value.privateRow == null -> "binding_missing"
            local?.conflict != null -> "cloud_conflict"
            value.privateRow != null &&
                value.state.records.singleOrNull()?.boundRevision != value.privateRow.revision ->
                "private_changed"
            local != null &&
                !local.deleted &&
                value.remote != null &&
                card(local.payload).uid != value.remote.uid -> "uid_changed"
            // A dirty row only conflicts when it differs from the remote: deletion state
            // mismatches, or the raw card text differs. A dirty row equal to the remote passes.
            local?.dirty == true &&
                (local.deleted != (value.remote == null) ||
                    (value.remote != null && card(local.payload).raw != value.remote.raw)) ->
                "local_changed"
            else -> return null
        }
        return snapshotConflict(
            state = value.state,
            id = value.id,
            local = local,
            privateRow = value.privateRow,
            remote = value.remote,
            reason = reason,
        )
    }

}
