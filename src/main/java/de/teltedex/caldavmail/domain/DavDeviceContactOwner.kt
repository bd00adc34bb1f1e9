package de.teltedex.caldavmail.domain

/**
 * The phone device binding that keeps [bookId]'s contacts in step with the phone's address book,
 * or null when the book is synchronized by this repository alone. The desktop has no device
 * contacts ([defaultDeviceAddressBook] is null), so no book here has such an owner.
 */
@Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
suspend fun AddressBookRepository.davDeviceContactOwner(bookId: String): Nothing? = null
