package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts private constructor(
    private val collection: MorgaOwnedCollection,
    private val cleartextNamespace: String,
    private val maxBytes: Int,
    private val repository: AddressBookRepository,
    private val dav: DavTransport?,
    endpointUrl: String?,
    homeUrl: String?,
    davRequestFactory: DavRequestFactory?,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit
) {
    init {
        // The transport is present exactly when both URLs are present, so a half-configured
        // instance fails at construction.
        require((dav == null) == (endpointUrl == null || homeUrl == null)) { "Morga DAV endpoints are incomplete." }
        require((endpointUrl == null) == (davRequestFactory == null)) { "Morga DAV endpoints are incomplete." }
        // The id must not contain "/", and the key epoch must be positive.
        require("/" !in collection.id && collection.keyEpoch > 0) { "Morga DAV collection is malformed." }
        require(collection.kind == "contacts" && cleartextNamespace == collection.cleartextNamespace && maxBytes > 0 && collection.maxResource <= maxBytes) { "Morga DAV collection limits are invalid." }
    }

    constructor(
        collection: MorgaOwnedCollection,
        cleartextNamespace: String,
        maxBytes: Int,
        repository: AddressBookRepository,
        dav: DavTransport,
        endpoints: MorgaDavEndpoints,
        davRequestFactory: DavRequestFactory,
        commit: suspend (suspend () -> Unit) -> Unit,
        guard: suspend () -> Unit
    ) : this(
        collection,
        cleartextNamespace,
        maxBytes,
        repository,
        dav,
        endpoints.collectionUrl,
        endpoints.homeUrl,
        davRequestFactory,
        commit,
        guard
    )

    /**
     * The offline form passes all four endpoint values as null, which satisfies both pairing
     * checks above.
     */
    private constructor(
        collection: MorgaOwnedCollection,
        cleartextNamespace: String,
        maxBytes: Int,
        repository: AddressBookRepository,
        commit: suspend (suspend () -> Unit) -> Unit,
        guard: suspend () -> Unit
    ) : this(
        collection,
        cleartextNamespace,
        maxBytes,
        repository,
        null,
        null,
        null,
        null,
        commit,
        guard
    )

    internal suspend fun finishRecovered(pending: MorgaDavPendingOperation, receipt: MorgaDavOperationReceipt) {
        require(pending.collectionId == collection.id && pending.epoch == collection.keyEpoch)
        // A "receive" operation acknowledges nothing and goes straight to pullPrivate with its
        // receipt.
        if (pending.action == "receive") return pullPrivate(pending, receipt)
        commit {
            // guard runs before and after the acknowledgements inside the same commit.
            guard()
            // Revisions are checked for every record before any acknowledgement is stored.
            // getValue throws if the receipt lacks a record's type and id.
            val revisions = validatedRevisions(receipt.sync, pending.records.map { it.acknowledgement() })
            pending.records.forEach {
                val record = it.acknowledgement()
                repository.store.acknowledge(record, revisions.getValue(it.type to it.id))
            }
            guard()
        }
        pullPrivate()
    }

    private fun card(payload: String): VCardDocument {
        // Field 1 must equal this collection's id, and field 2 holds the card text.
        val fields = AddressBookRepository.contactFields(payload).also { require(it[1] == collection.id) }
        return VCardDocument(fields[2]).validate()
    }

    /**
     * Deleted resources map to null. Otherwise the bytes must decode as valid UTF-8, or decoding
     * throws.
     */
    private fun rawCard(value: MorgaDavRawResource): VCardDocument? = when {
        value.deleted -> null
        else -> VCardDocument(calendarOriginalBytes(requireNotNull(value.resourceBase64)).decodeToString(throwOnInvalidSequence = true)).validate()
    }

    private data class Candidate(
        val state: MorgaDavResourceState,
        val id: String,
        val local: CollectionRecord?,
        val privateRow: MorgaSyncRecord?,
        val remote: VCardDocument?,
        val identityCollision: Boolean
    )
}
