package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class MorgaHostedDavContacts internal constructor(
    private val collection: MorgaOwnedCollection,
    private val key: String,
    private val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
) {
    /**
     * Stays null until set elsewhere; snapshotConflict throws through requireNotNull if a conflict
     * is captured before then.
     */
    private var syncRevision: Long? = null
    private val departures = LinkedHashMap<String, CollectionDeparture>()

    // Captures both sides of a contact conflict, plus the targets offered when the card moved between books.
    private fun snapshotConflict(
        state: MorgaDavResourceState,
        id: String,
        local: CollectionRecord?,
        privateRow: MorgaSyncRecord?,
        remote: VCardDocument?,
        reason: String,
    ) = MorgaDavContactConflict(
        collection.id,
        collection.keyEpoch,
        state.uri,
        id,
        state.revision,
        privateRow?.revision ?: 0,
        local?.version ?: 0,
        local?.takeUnless(CollectionRecord::deleted)?.takeIf { it.payload.isNotEmpty() }
            ?.payload?.let(::card),
        remote,
        reason,
        requireNotNull(syncRevision),
        reason == "collection_moved" && hasConfirmedDeparture(state, departures),
        reason == "collection_moved" && local != null && belongsToBook(local) &&
            departures[id]?.let { canDiscardScopedDeparture(local, it) } == true,
        copyBookName()?.takeIf {
            // A local copy is offered only for a live card of this book whose departure can be
            // discarded; a null copyBookName suppresses it.
            reason == "collection_moved" && local != null &&
                !local.deleted && belongsToBook(local) &&
                departures[id]?.let { canDiscardScopedDeparture(local, it) } == true
        },
        copyBookName()?.takeIf {
            reason == "collection_moved" && remote != null &&
                hasConfirmedDeparture(state, departures)
        },
    )

    // Resolves a conflict by sending the chosen card, or a deletion when there is none.
    private suspend fun receive(value: Candidate, choice: MorgaDavConflictResolution) {
        val local = value.local
        val accepted = when (choice) {
            // A LOCAL choice with a missing or deleted local card gives null, so a deletion is
            // sent; a null remote does the same for other choices.
            MorgaDavConflictResolution.LOCAL -> local?.takeUnless { it.deleted }
                ?.let { card(it.payload) }
            else -> value.remote
        }
        val change = MorgaSyncChange(
            objectType = "contact.card",
            objectId = value.id,
            revision = value.privateRow?.revision ?: 0,
            deleted = accepted == null,
            payload = accepted?.let {
                service.encryptVault(
                    value.id,
                    CollectionFields.encode(arrayOf("card-v1", collection.id, it.raw)),
                    key,
                )
            },
            collectionId = collection.id,
        )
        // With no local record, the sent record's version falls back to 1.
        val op = pending(
            "receive",
            value.state.uri,
            value.state.revision,
            listOf(
                MorgaDavSentRecord(
                    "contact.card",
                    value.id,
                    change.expectedRevision,
                    local?.version ?: 1,
                    1,
                ),
            ),
            choice,
        )
        // The pending operation is begun before sending, and its durability result is passed to
        // receive as orderCommitted.
        val durable = begin(op)
        resources.operations().receive(
            op.id,
            op.uri,
            op.expectedDavRevision,
            op.expectedSyncRevision,
            listOf(change),
            resolution = choice,
            orderCommitted = durable,
        )
        // Recovery resynchronizes each replayed operation's URI; the receipt is ignored.
        recover { operation, _ ->
            collection.synchronize(listOf(operation.id to operation.uri))
        }
    }

}
