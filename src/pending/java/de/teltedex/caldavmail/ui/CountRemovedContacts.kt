package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.ContactSourceMapping
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.DeviceContactMoveSnapshot
import de.teltedex.caldavmail.domain.MorgaCloudController

import java.util.concurrent.CancellationException

/**
 * Counts contacts that could not be removed from the device provider, plus whatever removePrevious
 * reports, after detaching the previous source first.
 */
private suspend fun countRemovedContacts(
    entries: List<DeviceAddressContact>,
    snapshots: List<DeviceContactMoveSnapshot>,
    removeLocally: Boolean,
    previous: SourceAssignment?,
    provider: DeviceAddressBook,
    sameTarget: Boolean,
    previousRepo: AddressBookRepository?,
    previousBook: AddressBook?,
    cloud: MorgaCloudController,
    mappings: Map<String, ContactSourceMapping>,
    previousContacts: Map<String, AddressBookContact>,
    previousRecords: Map<String, CollectionRecord>,
): Int {
    detach(removeLocally, previous, cloud)
    val removedKeys = mutableListOf<String>()
    if (removeLocally) {
        // Entries and snapshots are paired by position; zip stops at the shorter list, so extra
        // items in either are ignored.
        entries.zip(snapshots).forEach { (entry, snapshot) ->
            val lookupKey = entry.lookupKey
            val removed = try {
                provider.removeTransferredContact(entry, snapshot)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (removed) {
                removedKeys += lookupKey
            }
        }
    }
    // When nothing is removed locally, the result is always zero and removePrevious is not called.
    if (!removeLocally) return 0
    // Example: 5 entries with 3 removed gives 2 provider failures.
    val providerFailures = entries.size - removedKeys.size
    val remainingKeys = entries.map { it.lookupKey }.filterNot { it in removedKeys }
    return providerFailures + removePrevious(
        sameTarget,
        previousRepo,
        previousBook,
        previous,
        mappings,
        previousContacts,
        previousRecords,
        cloud,
        removedKeys,
        remainingKeys,
    )
}
