package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts internal constructor(
    private val collection: MorgaOwnedCollection,
    private val resources: MorgaHostedDavResources,
    private val repository: AddressBookRepository,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit
) {
    private val departures = LinkedHashMap<String, CollectionDeparture>()

    // Drops the local copy of a moved contact and takes the refreshed collection record instead.
    suspend fun discardMovedLocal(reviewed: MorgaDavContactConflict) {
        require(reviewed.canDiscardLocal)
        val expected = requireNotNull(refreshMovedReview(reviewed).second)
        commit {
            guard()
            // departures.getValue throws NoSuchElementException when no departure is recorded for
            // this contact id.
            repository.store.receiveBatch(
                emptyList(),
                departed = listOf(departures.getValue(reviewed.contactId)),
                apply = { repository.replaceFromDav(it) },
                map = mapOf("contact.card" to reviewed.contactId to expected)
            )
            // guard runs again after the batch, so a check that fails here still aborts inside
            // commit.
            guard()
        }
    }

    // Retires the DAV copy of a moved contact once its departure is confirmed, then syncs again.
    suspend fun discardMovedDav(reviewed: MorgaDavContactConflict): MorgaDavContactSyncResult {
        require(
            reviewed.collectionId == collection.id &&
                reviewed.epoch == collection.keyEpoch &&
                reviewed.reason == "collection_moved" &&
                reviewed.canDiscardDav
        )
        val state = refreshMovedReview(reviewed).first
        require(hasConfirmedDeparture(state, departures))
        val operation = pending("publish", state.uri, state.revision, emptyList())
        // begin must come first because its durability result is passed to retireMoved.
        val durable = begin(operation)
        resources.operations().retireMoved(
            operation.id,
            operation.uri,
            operation.expectedDavRevision,
            operation.expectedSyncRevision,
            durable,
            delete = true
        )
        recover { first, _ ->
            val resolved = checkNotNull(resources.retainedOperations()[first.id])
            // Only a Complete outcome retires the operation; any other outcome leaves the retained
            // entry in place.
            if (resolved.outcome == MorgaDavOperationOutcome.Complete) resources.retire(first)
        }
        return synchronize()
    }
}
