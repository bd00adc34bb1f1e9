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
    require(binding.phase == DavDevicePhase.DETACHED && binding.pendingContactConnection() == null)
    val setup = binding.contactSetup() ?: return
    if (setup.repositoryScope != scope) return
    // No other binding may have taken the book over in the meantime.
    require(davDeviceContactBookOwners(currentDavDeviceContactBindings(), scope, setup.bookId).none { it.id == binding.id })
}

/** Hands the contacts of a stopped binding back to the book; [backupName] names a kept device copy. */
suspend fun AddressBookRepository.releaseStoppedDavDeviceContacts(binding: DavDeviceBinding, backupName: String) {
    require(binding.phase == DavDevicePhase.STOPPING && backupName.isNotBlank())
    val setup = binding.contactSetup() ?: return
    // The book must still be this repository's; its contacts stay in it unchanged.
    require(setup.repositoryScope == scope)
}

/** Books a device binding can be connected to: with a CardDAV source, neither synchronized nor a read-only publication. */
suspend fun AddressBookRepository.operationalBooks(): List<AddressBook> =
    books().filter { it.source != null && !it.synchronized && !it.readOnlyPublication }
