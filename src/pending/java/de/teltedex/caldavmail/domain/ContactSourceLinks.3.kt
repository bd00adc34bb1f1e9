package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

// Serializes the import on the repository's sync mutex and delegates the reconciliation.
suspend fun importContactSource(
    device: DeviceAddressBook,
    source: DeviceContactSource,
    repository: AddressBookRepository,
    link: ContactSourceLink,
    allowPermissionPrompt: Boolean = true,
    isCurrentAccount: suspend () -> Boolean = { true },
    synchronizeReservations: (suspend () -> Unit)? = null
): Map<SourceContactImport, Int> = repository.linkedSourceSyncMutex.withLock {
    // Runs inside linkedSourceSyncMutex, so imports sharing this repository never reconcile
    // concurrently; the mutex is not reentrant, so reconciliation must not call
    // importContactSource again or it will suspend forever.
    reconcileContactSource(
        device = device,
        source = source,
        repository = repository,
        link = link,
        allowPermissionPrompt = allowPermissionPrompt,
        isCurrentAccount = isCurrentAccount,
        synchronizeReservations = synchronizeReservations
    )
}
