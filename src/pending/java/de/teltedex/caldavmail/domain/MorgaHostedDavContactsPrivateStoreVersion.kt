/*
 * Holds one collection's contact-storage collaborators, two cipher instances and an in-memory map
 * of sync records.
 */
package de.teltedex.caldavmail.domain

/**
 * The callback passed to recover takes a pending operation and an optional receipt, which may be
 * null.
 */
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
    /**
     * Starts empty per instance and keeps insertion order for iteration.
     */
    private val privateRows = LinkedHashMap<Pair<String, String>, MorgaSyncRecord>()

}
