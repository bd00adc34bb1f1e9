/*
 * Reads and checks address-book state on a DavDeviceBinding. contactSetup replays confirmed
 * contact connections onto the setup decoded from the one CREATE_CONTAINER operation, checking at
 * each step that the chain is unbroken. The ownership and matching predicates, and
 * davDeviceContactBookOwners, which filters bindings with them, gate which bindings act on a
 * contact book. The photo digest gives one value for a card's PHOTO properties.
 */
package de.teltedex.caldavmail.domain

fun DavDeviceBinding.contactSetup(): DavDeviceContactSetup? {
    // Only address-book bindings are accepted; any other kind throws IllegalArgumentException.
    require(source.kind == DavDeviceKind.ADDRESS_BOOK)
    val creates = operations.filter { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }
    if (creates.isEmpty()) return null
    // More than one CREATE_CONTAINER operation throws rather than picking one.
    require(creates.size == 1)
    // An empty payload reference starts the replay from a null setup.
    val initial = creates.single().payloadReference.takeIf { it.isNotEmpty() }
        ?.let(DavDeviceContactSetup::decode)
    // Each confirmed connection must continue from the setup the previous one left behind.
    val current = operations
        .filter { it.isContactConnection() }
        .filter { it.state == DavDeviceOperationState.CONFIRMED }
        .fold(initial) { expected, operation ->
            val connection = DavDeviceContactConnection.decode(operation.payloadReference)
            // Example: initial A, then confirmed connections A→B and B→C give C; a later confirmed
            // connection whose previous is A throws.
            require(connection.previous == expected)
            connection.target
        }
    return current
}

fun DavDeviceBinding.ownsContactSource(): Boolean {
    // A pending connection keeps ownership even after the binding is detached or its source
    // released.
    return source.kind == DavDeviceKind.ADDRESS_BOOK &&
        (pendingContactConnection() != null ||
            phase != DavDevicePhase.DETACHED && !contactSourceReleased)
}

fun DavDeviceBinding.matchesContactCollection(book: AddressBook): Boolean {
    // A book without a source never matches; otherwise both the username and the normalised
    // collection identity must agree.
    return source.kind == DavDeviceKind.ADDRESS_BOOK &&
        book.source?.let { source ->
            source.username == contactOwnedSetup()?.username &&
                cardDavCollectionIdentity(source.url) ==
                cardDavCollectionIdentity(this.source.collectionId)
        } == true
}

fun AddressBook.permitsDeviceContactDirection(direction: DavDeviceDirection): Boolean {
    // Pulling into the device needs no write access, but every other direction requires a writable
    // book.
    return source != null && !synchronized && !readOnlyPublication &&
        (direction == DavDeviceDirection.DAV_TO_DEVICE || writable)
}

fun davDeviceContactBookOwners(
    bindings: List<DavDeviceBinding>,
    scope: String,
    bookId: String
): List<DavDeviceBinding> =
    bindings
        .filter(DavDeviceBinding::ownsContactSource)
        .filter { binding ->
            binding.contactOwnedSetup()?.let { setup ->
                setup.repositoryScope == scope && setup.bookId == bookId
            } == true
        }

fun DavDeviceBinding.requiresContactController(operation: DavDeviceOperation): Boolean {
    // The controller is needed only once a setup exists, and never for container creation or
    // deletion.
    return source.kind == DavDeviceKind.ADDRESS_BOOK &&
        contactSetup() != null &&
        operation.kind !in setOf(
            DavDeviceOperationKind.CREATE_CONTAINER,
            DavDeviceOperationKind.DELETE_CONTAINER
        )
}

fun davDeviceContactSourcePhotoDigest(card: VCardDocument): String {
    val photos = card.properties.filter { it.name == "PHOTO" }
    // No PHOTO property yields an empty string instead of a digest.
    if (photos.isEmpty()) return ""
    // One photo uses contactPhoto; several are each encoded from header and value and then
    // combined, so the digest covers all of them.
    val encoded = card.contactPhoto().takeIf { photos.size == 1 }
        ?: CollectionFields.encode(*photos.map { CollectionFields.encode(it.header, it.value) }.toTypedArray())
    return calendarOriginalDigest(encoded.encodeToByteArray())
}
