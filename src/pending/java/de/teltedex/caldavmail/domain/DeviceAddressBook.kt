package de.teltedex.caldavmail.domain

interface DeviceAddressBook {
    fun hasLinkedReadPermission(): Boolean = false
    fun hasLinkedWritePermission(): Boolean = false
    suspend fun requestPermission(): Boolean
    suspend fun linkDeviceKey(): String? = null
    suspend fun contacts(search: String): List<DeviceAddressContact>
    /**
     * Lists every contact through an empty search, then keeps only the transfer entries for this
     * source's key.
     */
    suspend fun linkedSourceContacts(source: DeviceContactSource): List<DeviceAddressContact> =
        contacts("").deviceTransferEntries(source.key)
    suspend fun writableSources(): List<DeviceContactSource>
    suspend fun managementSources(): List<DeviceContactSource> = writableSources()
    /**
     * The default throws ContactSourceUnavailable, so book deletion must be overridden to work.
     */
    suspend fun reviewBookContactDeletion(source: DeviceContactSource): DeviceContactBookDeletionReview {
        throw ContactSourceUnavailable()
    }

    suspend fun deleteBookContacts(review: DeviceContactBookDeletionReview) {
        throw ContactSourceUnavailable()
    }

    /**
     * A source counts as available only if a writable source matches both its key and its SIM flag
     * and allows linking; a key match alone is not enough.
     */
    suspend fun isLinkedSourceAvailable(source: DeviceContactSource): Boolean =
        writableSources().any { it.key == source.key && it.isSim == source.isSim && it.canLink }
    suspend fun card(contact: DeviceAddressContact): VCardDocument
    suspend fun linkedCard(contact: DeviceAddressContact): VCardDocument = card(contact)

    suspend fun updateSimContact(
        contact: DeviceAddressContact,
        name: String,
        phone: String,
    )

    suspend fun saveContact(
        contact: DeviceAddressContact?,
        source: DeviceContactSource,
        before: VCardDocument?,
        card: VCardDocument,
    )

    suspend fun addMailContact(source: DeviceContactSource, name: String, email: String): Boolean {
        throw ContactSourceUnavailable()
    }

    suspend fun requestTransferWritePermission(): Boolean = false
    /**
     * The default returns null, so implementations that cannot create transfer contacts report no
     * result instead of failing.
     */
    suspend fun createTransferContact(source: DeviceContactSource, card: VCardDocument): VCardDocument? =
        null

    suspend fun writeLinkedContact(
        contact: DeviceAddressContact,
        source: DeviceContactSource,
        before: VCardDocument,
        card: VCardDocument,
    ): VCardDocument? = null

    suspend fun createLinkedContact(
        source: DeviceContactSource,
        card: VCardDocument,
    ): Pair<DeviceAddressContact, VCardDocument>? = null

    /**
     * Contacts that cannot move from the SIM yield null, so no snapshot is built and card is never
     * read for them.
     */
    suspend fun prepareContactMove(contact: DeviceAddressContact): DeviceContactMoveSnapshot? {
        if (!contact.canMoveFromSim()) return null
        return DeviceContactMoveSnapshot(card(contact))
    }

    suspend fun removeTransferredContact(
        contact: DeviceAddressContact,
        snapshot: DeviceContactMoveSnapshot,
    ): Boolean = false
}
