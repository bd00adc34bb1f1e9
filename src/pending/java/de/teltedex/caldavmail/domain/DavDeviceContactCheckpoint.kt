/*
 * Confirms that a contact operation sent to a device address book has landed, and records it in
 * the encrypted device binding. The stored binding must still equal the caller's copy, and the
 * book must still be present. The repository receipt must match the claim for the operation being
 * dispatched. Only then is a new binding revision written, with the operation confirmed and the
 * contact's mapping replaced by a fresh checkpoint.
 */
package de.teltedex.caldavmail.domain

suspend fun confirmDavDeviceContactSourceCheckpoint(
    bindings: EncryptedDavDeviceBindings,
    expected: DavDeviceBinding,
    repository: AddressBookRepository,
    book: AddressBook,
    operationId: String,
): DavDeviceBinding {
    val account = expected.source.deviceKey
    // singleOrNull gives null when there are zero matches or more than one, so either case fails
    // the equality check and throws.
    val current = bindings.list(account).singleOrNull { it.id == expected.id }
    if (current != expected) throw DavDeviceBindingChanged()
    // A missing book, or more than one with this id, is reported as the repository being held.
    val currentBook = repository.books().singleOrNull { it.id == book.id }
        ?: throw DavDeviceContactRepositoryHeld()
    val claim = davDeviceContactRepositoryClaims(
        listOf(expected),
        repository.scope,
        currentBook,
        operationId,
        true,
    ).single()
    // An operation that is already confirmed returns the binding unchanged, so calling this again
    // is harmless.
    if (claim.operation.state == DavDeviceOperationState.CONFIRMED) return expected
    require(claim.operation.state == DavDeviceOperationState.DISPATCHING)
    val nativeContext = claim.requireNativeContext()
    val receipt = repository.davDeviceContactReceipt(currentBook, operationId)
        ?: throw DavDeviceContactRepositoryUnconfirmed()
    require(
        receipt.operationId == operationId &&
            receipt.contactId == claim.reference.contactId &&
            receipt.nativeContext == nativeContext,
    )
    // The receipt must report a deletion exactly when the proposed digest is the "deleted" marker,
    // and only deletions may lack remote data.
    require(receipt.deleted == (claim.reference.proposedCardDigest == "deleted"))
    val remote = receipt.remote
    require(if (receipt.deleted) remote == null else remote != null)
    val checkpoint = DavDeviceContactSourceCheckpoint(
        source = claim.reference.source,
        repositoryScope = repository.scope,
        bookId = book.id,
        contactId = receipt.contactId,
        username = claim.reference.username,
        href = receipt.href,
        remoteVersion = remote?.etag.orEmpty(),
        sourceDigest = remote?.vcard?.let { importedVCardUid(it) } ?: "deleted",
        native = nativeContext,
        operationId = operationId,
    )
    // Another contact's mapping must not already claim this raw id or href.
    require(
        expected.mappings.none {
            it.entityKey != receipt.contactId &&
                (it.providerId == nativeContext.candidate.rawId.toString() ||
                    it.resourceId == receipt.href)
        },
    )
    // Bumping revision by one marks the change, and the old mapping for this contact is dropped
    // before the checkpoint's mapping is appended.
    val confirmed = expected.copy(
        revision = expected.revision + 1L,
        operations = expected.operations.map {
            if (it.id == operationId) {
                it.copy(state = DavDeviceOperationState.CONFIRMED)
            } else {
                it
            }
        },
        mappings = expected.mappings.filterNot {
            it.entityKey == receipt.contactId
        } + checkpoint.mapping(),
    )
    // Both the expected and the confirmed binding are passed, so the replacement is tied to the
    // state checked above.
    return bindings.replace(expected, confirmed)
}
