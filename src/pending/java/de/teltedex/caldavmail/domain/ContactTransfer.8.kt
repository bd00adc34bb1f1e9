package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

// Checks the repositories and books, synchronizes the target, imports the eligible cards, records
// which confirmed transfers were completed, and finishes the transfer.
suspend fun transferContacts(
    sourceRepository: AddressBookRepository,
    source: AddressBook,
    targetRepository: AddressBookRepository,
    target: AddressBook,
    contacts: List<AddressBookContact>,
    move: Boolean,
    onUnconfirmedContacts: (Set<String>) -> Unit,
    synchronize: suspend (AddressBookRepository, AddressBook) -> Unit,
): ContactTransferResult {
    // Source and target must differ: the same book id counts as the same book only within the same
    // repository scope.
    require(!(sourceRepository.scope == targetRepository.scope && source.id == target.id))
    if (move) require(source.source?.writable != false)
    if (target.source != null || target.synchronized) synchronize(targetRepository, target)
    // Duplicate ids are dropped first, so each contact is imported once and the total passed on
    // counts distinct contacts.
    val contactIds = contacts.distinctBy { it.id }
    val records = sourceRepository.transferRecords(source.id)
    // Contacts without a matching transfer record are skipped and stay unconfirmed.
    val eligible = contactIds.mapNotNull { contact ->
        records[contact.id]?.takeIf {
            it.matchesTransferContact(contact)
        }?.let { contact to it }
    }
    targetRepository.importCards(target.id, eligible.map { it.first.card })
    // A failed sync after import is swallowed so confirmation still runs on whatever the target
    // reports; cancellation is rethrown.
    try {
        synchronize(targetRepository, target)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
    }
    val copiedByUid = targetRepository.confirmedTransferCards(target.id).groupBy { it.uid }
    val completedIds = mutableSetOf<String>()
    val unconfirmed = contactIds.mapTo(mutableSetOf()) { it.id }
    var removalUnconfirmed = 0
    eligible.forEach { (contact, record) ->
        val copied = copiedByUid[contact.card.uid]?.singleOrNull() ?: return@forEach
        if (copied.properties != contact.card.properties) return@forEach
        unconfirmed.remove(contact.id)
        if (move) {
            val sourceRemoved = removeConfirmedTransferSource {
                sourceRepository.removeTransferred(source, record)
            }
            if (!sourceRemoved) {
                // The copy exists but the original stays; it is not counted as completed.
                removalUnconfirmed++
                return@forEach
            }
        }
        completedIds.add(record.id)
    }
    onUnconfirmedContacts(unconfirmed)
    return sourceRepository.finishContactTransfer(source, completedIds, contactIds.size, removalUnconfirmed, move, synchronize)
}
