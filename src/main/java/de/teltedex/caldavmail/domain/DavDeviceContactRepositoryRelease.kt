package de.teltedex.caldavmail.domain

/*
 * What the address book repository knows about a device binding of one of its books. The desktop
 * repository records no device work of its own: no book here has a device owner
 * ([davDeviceContactOwner]), so saving a contact stages no editor or replacement intent and no
 * reconnect, and stopping a binding leaves the book's contacts as they are.
 */

/** Contact edits of [book] saved for the binding [bindingId] that still wait to become operations. */
@Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
suspend fun AddressBookRepository.davDeviceContactEditorIntents(book: AddressBook, bindingId: String): List<DavDeviceOperation> =
    emptyList()

/** Replacements of device contacts of [book] for the binding [bindingId] that wait to become operations. */
@Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
suspend fun AddressBookRepository.davDeviceContactReplacementIntents(book: AddressBook, bindingId: String): List<DavDeviceOperation> =
    emptyList()

/** Whether the repository has staged the reconnect of the connection operation [operationId]. */
@Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
suspend fun AddressBookRepository.hasDavDeviceContactReconnectStage(operationId: String): Boolean = false

/** A detached binding may only be released when it no longer owns a book of this repository. */
suspend fun AddressBookRepository.verifyDetachedDavDeviceContactRelease(binding: DavDeviceBinding) {
    // Only a detached binding with no contact connection still pending may be checked; any other
    // call fails with IllegalArgumentException.
    require(binding.phase == DavDevicePhase.DETACHED && binding.pendingContactConnection() == null)
    // A binding without a contact setup, or with a book of another repository scope, has nothing
    // to release here and passes.
    val setup = binding.contactSetup() ?: return
    if (setup.repositoryScope != scope) return
    // No other binding may have taken the book over in the meantime.
    require(davDeviceContactBookOwners(currentDavDeviceContactBindings(), scope, setup.bookId).none { it.id == binding.id })
}

/** Hands the contacts of a stopped binding back to the book; [backupName] names a kept device copy. */
suspend fun AddressBookRepository.releaseStoppedDavDeviceContacts(binding: DavDeviceBinding, backupName: String) {
    // Only a stopping binding with a non-blank backup name may hand its contacts back.
    require(binding.phase == DavDevicePhase.STOPPING && backupName.isNotBlank())
    // Without a contact setup no book is involved, so nothing is checked.
    val setup = binding.contactSetup() ?: return
    // The book must still be this repository's; its contacts stay in it unchanged.
    require(setup.repositoryScope == scope)
}

/** Books a device binding can be connected to: with a CardDAV source, neither synchronized nor a read-only publication. */
suspend fun AddressBookRepository.operationalBooks(): List<AddressBook> =
    books().filter { it.source != null && !it.synchronized && !it.readOnlyPublication }

/** Reviews of device writes of [book] that the device did not take, as the last contact round left them. */
suspend fun AddressBookRepository.deviceRecoveryReviews(book: AddressBook): List<DavDeviceContactRecoveryReview> {
    // Only reviews of bindings that currently own the book are returned; reviews of other bindings
    // in the controller's state are dropped.
    val owners = davDeviceContactBookOwners(currentDavDeviceContactBindings(), scope, book.id).map { it.id }.toSet()
    return DavDeviceContactController.recoveryStates.value.filterKeys { it in owners }.values.flatten()
}

/**
 * Contacts of [book] changed on both sides since their last checkpoint: the source card no longer
 * has the recorded version and the device copy no longer has the recorded native revision.
 */
suspend fun AddressBookRepository.deviceConflicts(book: AddressBook): List<DavDeviceContactConflict> {
    // A book without a CardDAV source has nothing to compare against, so it has no conflicts.
    val source = book.source ?: return emptyList()
    val owners = davDeviceContactBookOwners(currentDavDeviceContactBindings(), scope, book.id)
    // Without an owner the source is not read at all.
    if (owners.isEmpty()) return emptyList()
    // Cards are keyed by href; if two share one, the last read wins.
    val cards = defaultAddressBookGateway().read(source).associateBy(CardDavContact::href)
    return owners.flatMap { binding ->
        binding.mappings.mapNotNull { mapping ->
            val checkpoint = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
            val card = cards[checkpoint.href]
            // A card that still has the recorded version (a missing card compares as no etag)
            // counts as unchanged on the source, so there is no conflict.
            if ((card?.etag ?: "") == checkpoint.remoteVersion) return@mapNotNull null
            val projection = readDavDeviceContactProjectionReader(binding, checkpoint.native.candidate.rawId)
            // Only when the device copy also moved past the recorded native revision is the
            // contact a conflict.
            if (projection?.nativeRevision == checkpoint.native.candidate.nativeRevision) return@mapNotNull null
            // When the device copy cannot be read, the conflict carries the checkpoint's native
            // state instead of a live one.
            DavDeviceContactConflict(
                bindingId = binding.id,
                contactId = checkpoint.contactId,
                mappingDigest = davDeviceContactMappingDigest(mapping),
                source = card,
                native = projection?.let(DavDeviceContactPushContext::live) ?: checkpoint.native,
                deviceCard = projection?.card,
                deviceProposal = null,
            )
        }
    }
}
