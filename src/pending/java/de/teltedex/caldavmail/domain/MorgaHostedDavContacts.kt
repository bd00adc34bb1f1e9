package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts(
    private val collection: MorgaOwnedCollection,
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    private val repository: AddressBookRepository,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit
) {
    /**
     * linkedMapOf keeps insertion order, so iteration follows the order rows were added.
     */
    private val privateRows = linkedMapOf<Pair<String, String>, MorgaSyncRecord>()
    private var syncRevision: Long? = null
    private val departures = linkedMapOf<String, CollectionDeparture>()
    private var copyBook: CollectionRecord? = null

    init {
        // Only a live, DAV-enabled address book of origin "morga" is accepted. Anything else
        // throws IllegalArgumentException before any state is set up.
        require(
            collection.kind == "addressbook" && collection.origin == "morga" &&
                collection.davEnabled && !collection.deleted
        )
        // The repository must be scoped to the session's user. A mismatch fails construction with
        // IllegalArgumentException.
        require(repository.scope == session.userId)
    }

    // Name of the linked copy book, unless that book is deleted or in conflict.
    private fun copyBookName(): String? =
        copyBook?.takeUnless { it.deleted || it.conflict != null }?.let {
            AddressBookRepository.bookFields(it.payload)[1]
        }

    // Deleted cards with an empty payload no longer name their book and are treated as belonging to it.
    internal fun belongsToBook(row: CollectionRecord): Boolean =
        row.type == "contact.card" &&
            (row.payload.isEmpty() && row.deleted ||
                AddressBookRepository.childBookId(row.type, row.payload) == collection.id)

}
