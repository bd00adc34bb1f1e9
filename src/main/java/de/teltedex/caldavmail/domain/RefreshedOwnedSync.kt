/*
 * Binds a device address book sync function to its repository, owner and gateway as a no-argument
 * suspend step that yields the sync's Boolean.
 */
package de.teltedex.caldavmail.domain

private class RefreshedOwnedSync(
    private val synchronizeDeviceBook: suspend (AddressBookRepository, DavDeviceBinding, AddressBookGateway) -> Boolean,
    private val repository: AddressBookRepository,
    private val owner: DavDeviceBinding,
    private val gateway: AddressBookGateway,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = runOwned(synchronizeDeviceBook, repository, owner, gateway)
}

/**
 * Passes the arguments through unchanged; exceptions from the sync reach the caller.
 */
private suspend fun runOwned(
    synchronizeDeviceBook: suspend (AddressBookRepository, DavDeviceBinding, AddressBookGateway) -> Boolean,
    repository: AddressBookRepository,
    owner: DavDeviceBinding,
    gateway: AddressBookGateway,
): Boolean = synchronizeDeviceBook(repository, owner, gateway)
