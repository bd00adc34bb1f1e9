package de.teltedex.caldavmail.domain

/**
 * The phone device binding that keeps [bookId]'s contacts in step with the phone's address book,
 * or null when the book is synchronized by this repository alone. The desktop has no device
 * contacts ([defaultDeviceAddressBook] is null, the containers report no device key), so no book
 * here has such an owner.
 */
suspend fun AddressBookRepository.davDeviceContactOwner(bookId: String): DavDeviceBinding? =
    davDeviceContactBookOwners(currentDavDeviceContactBindings(), scope, bookId).singleOrNull()
