/*
 * Presents one address book as a device contact source whose reads come from a snapshot of the
 * repository's confirmed transfer contacts. contacts() must run before card(), since card() only
 * reads the snapshot that contacts() fills. Linked writes and creations save through the
 * repository, refresh with the gateway, then reread the confirmed contacts to return what was
 * stored. SIM updates and plain saves always throw ContactSourceUnavailable.
 */
package de.teltedex.caldavmail.domain

internal class CardDavContactLinkSource(
    private val repository: AddressBookRepository,
    private val book: AddressBook,
    private val gateway: AddressBookGateway = defaultAddressBookGateway(),
) : DeviceAddressBook {
    /**
     * requireNotNull throws at construction when the book has no source.
     */
    private val connection: AddressBookSource = requireNotNull(book.source)
    val source: DeviceContactSource = DeviceContactSource("carddav", book.name)
    val deviceKey: String = "carddav:${book.id}"
    private var snapshot: Map<String, VCardDocument> = emptyMap()

    override suspend fun linkDeviceKey(): String = deviceKey
    override fun hasLinkedReadPermission(): Boolean = true
    override fun hasLinkedWritePermission(): Boolean = connection.writable
    override suspend fun requestPermission(): Boolean = true
    override suspend fun requestTransferWritePermission(): Boolean = connection.writable
    override suspend fun writableSources(): List<DeviceContactSource> =
        if (isLinkedSourceAvailable(source)) listOf(source) else emptyList()

    /**
     * Rechecked on every linked write, so writes stop once the book is marked synchronized or
     * syncOnSignIn, or its source changes.
     */
    override suspend fun isLinkedSourceAvailable(source: DeviceContactSource): Boolean =
        source.key == this.source.key &&
            repository.books().any { it.id == book.id && it.source == connection && !it.synchronized && !it.syncOnSignIn }

    override suspend fun contacts(search: String): List<DeviceAddressContact> {
        // The snapshot is replaced on each call; the search argument is not used.
        snapshot = repository.confirmedTransferContacts(book.id)
        // A contact added to the book after confirmation makes the check below throw
        // IllegalStateException.
        val total = repository.contacts(book.id)
        // Every current contact of the book must be part of the confirmed snapshot.
        check(total.all { snapshot.containsKey(it.id) }) { "contacts.migration_source_changed" }
        return snapshot.map { (id, card) -> entry(id, card) }
    }

    override suspend fun card(contact: DeviceAddressContact): VCardDocument =
        snapshot[contact.lookupKey] ?: throw ContactSourceUnavailable()

    override suspend fun updateSimContact(contact: DeviceAddressContact, name: String, phone: String) {
        throw ContactSourceUnavailable()
    }

    override suspend fun saveContact(
        contact: DeviceAddressContact?,
        source: DeviceContactSource,
        before: VCardDocument?,
        card: VCardDocument,
    ) {
        throw ContactSourceUnavailable()
    }

    override suspend fun writeLinkedContact(
        contact: DeviceAddressContact,
        source: DeviceContactSource,
        before: VCardDocument,
        card: VCardDocument,
    ): VCardDocument? {
        if (!isLinkedSourceAvailable(source)) return null
        // The saved card takes the uid of before, whatever uid card carries.
        val id = repository.saveContact(book, contact.lookupKey, card.withUid(before.uid), before)
        repository.refresh(book, gateway)
        // Null when the refreshed confirmed contacts lack the saved id.
        return repository.confirmedTransferContacts(book.id)[id]
    }

    override suspend fun createLinkedContact(
        source: DeviceContactSource,
        card: VCardDocument,
    ): Pair<DeviceAddressContact, VCardDocument>? {
        // A card whose uid already exists in the book yields null instead of a duplicate.
        if (!isLinkedSourceAvailable(source) || repository.contacts(book.id).any { it.card.uid == card.uid }) return null
        val id = repository.saveContact(book, null, card)
        repository.refresh(book, gateway)
        val saved = repository.confirmedTransferContacts(book.id)[id] ?: return null
        return entry(id, saved) to saved
    }

    /**
     * lookupKey is the repository id, matching the snapshot keys that card() reads.
     */
    private fun entry(id: String, card: VCardDocument) = DeviceAddressContact(
        lookupKey = id,
        name = card.displayName,
        sources = setOf(source),
        writable = connection.writable,
    )
}
