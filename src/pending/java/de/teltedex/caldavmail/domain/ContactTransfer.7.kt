package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

// Copies or moves contacts into a device contact source while holding the linked source sync lock.
suspend fun transferContactsToDevice(
    sourceRepository: AddressBookRepository,
    source: AddressBook,
    contacts: List<AddressBookContact>,
    device: DeviceAddressBook,
    target: DeviceContactSource,
    move: Boolean,
    synchronize: suspend (AddressBookRepository, AddressBook) -> Unit,
): ContactTransferResult = sourceRepository.linkedSourceSyncMutex.withLock {
    // A move also needs a writable source; a source with no linked source passes, since a null
    // writable flag is not false.
    require(target.canCreate && (!move || source.source?.writable != false))
    val requested = contacts.distinctBy(AddressBookContact::id)
    // Duplicate ids are dropped first, so each contact is tried once; an empty request returns an
    // all-zero result before the destination is checked or any sync runs.
    if (requested.isEmpty()) return@withLock ContactTransferResult(0, 0, 0)
    checkTransferDestination(device, target)
    // A move first synchronizes linked or synchronized sources so the records and mappings read
    // below are current.
    if (move && (source.source != null || source.synchronized)) {
        synchronize(sourceRepository, source)
    }
    val link = if (!source.synchronized || source.source != null) null else {
        device.linkDeviceKey()?.let { deviceKey ->
            sourceRepository.contactSourceLinks(source.id).singleOrNull { it.belongsTo(deviceKey, linkKey(target, deviceKey)) }
        }
    }
    var mappings = link?.let { sourceRepository.contactSourceMappings(it) }.orEmpty()
    val linkedTargetEntries = when {
        link == null -> emptyMap()
        // A copy only reads the destination when some mapping is confirmed; otherwise an empty map
        // leaves every contact on the create path.
        !move && mappings.none(ContactSourceMapping::confirmed) -> emptyMap()
        else -> device.linkedSourceContacts(target)
            .filter { entry -> entry.sources.singleOrNull()?.key == target.key }
            .groupBy { entry -> sourceContactKey(link, entry.lookupKey) }
    }
    // Fingerprints of cards already on the linked destination; a moved contact matching one is not created again.
    val preExistingTargetFingerprints = mutableSetOf<String>()
    if (move && link != null) {
        // Each source contact key must map to exactly one destination entry, or the move fails
        // with this message key.
        check(linkedTargetEntries.values.all { it.size == 1 }) { "contacts.source_unavailable" }
        val movedEntries = linkedTargetEntries.mapValues { (_, entries) -> device.linkedCard(entries.single()).validate() }
        // Interrupted earlier creations are recovered before mappings are reloaded, so pending
        // claims reflect the destination as it is now.
        recoverLinkedContactCreations(sourceRepository, link, mappings, movedEntries, target.isSim)
        mappings = sourceRepository.contactSourceMappings(link)
        movedEntries.values.forEach { card ->
            preExistingTargetFingerprints += linkedDeviceReadbackFingerprints(card, target.isSim)
        }
    }
    // A pending creation counts only when included; any other unconfirmed mapping is ignored.
    val usableMappings = mappings.filter { it.confirmed || it.pendingCreation && it.included }.groupBy(ContactSourceMapping::contactId)
    // Contacts with unresolved conflicts on this link are left out of the transfer.
    val conflictedContacts = if (link == null) emptySet() else
        sourceRepository.conflictedSourceMappings(source.id).filter { it.linkId == link.id }.mapTo(HashSet(), ContactSourceMapping::contactId)
    val sourceRecords = sourceRepository.transferRecords(source.id)
    val completed = mutableSetOf<String>()
    var copiedRemovalUnconfirmed = 0
    requested.forEach requestedLoop@{ contact ->
        if (contact.id in conflictedContacts) return@requestedLoop
        val record = sourceRecords[contact.id] ?: return@requestedLoop
        if (!record.matchesTransferContact(contact)) return@requestedLoop
        // Copies to a non-SIM account are written and read back as Android copies of the card.
        val androidCopy = !move && !target.isSim
        try {
            // A card that cannot be reduced for a SIM is skipped rather than transferred partly.
            val importCard = if (target.isSim) contact.card.simTransferCard() ?: return@requestedLoop else if (androidCopy) contact.card.androidCopyCard() else contact.card
            // A move compares against the source card's device fields, a copy against the readback
            // of the card actually written.
            val expected = (if (move) contact.card.deviceTransferFields(target.isSim) else importCard.transferReadbackFields(target.isSim, androidCopy)) ?: return@requestedLoop
            val contactMappings = usableMappings[contact.id].orEmpty()
            if (contactMappings.isEmpty()) {
                if (!move || link == null) {
                    if (!device.saveAndVerifyContact(target, importCard, expected, androidCopy)) return@requestedLoop
                } else {
                    val fingerprint = contact.card.linkedDeviceExportFingerprint(target.isSim) ?: return@requestedLoop
                    // A card already present on the linked destination is not written again.
                    if (fingerprint in preExistingTargetFingerprints) return@requestedLoop
                    // Reserve the creation for this contact before any destination row is written.
                    val claim = sourceRepository.reserveLinkedContactCreations(link, listOf(contact), target.isSim, true).singleOrNull() ?: return@requestedLoop
                    try {
                        // Syncing with the claim held publishes the reservation; the claim is used
                        // only if it comes back confirmed.
                        synchronize(sourceRepository, source)
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (exception: Exception) {
                        sourceRepository.releaseUnstartedContactCreations(listOf(claim))
                        return@requestedLoop
                    }
                    if (claim.id !in sourceRepository.confirmedLinkedContactCreations(link)) {
                        sourceRepository.releaseUnstartedContactCreations(listOf(claim))
                        return@requestedLoop
                    }
                    // The source record must be unchanged and a SIM destination still available.
                    if (sourceRepository.transferRecords(source.id)[contact.id] != record || target.isSim && !device.isLinkedSourceAvailable(target)) {
                        sourceRepository.releaseUnstartedContactCreations(listOf(claim))
                        return@requestedLoop
                    }
                    // The fingerprint is recorded before creating, so a later duplicate in the
                    // same request is skipped even if this creation fails.
                    preExistingTargetFingerprints += fingerprint
                    val (entry, importedCard) = device.createLinkedContact(target, importCard) ?: return@requestedLoop
                    val row = entry.sources.singleOrNull()
                    if (row?.key != target.key || target.isSim && !device.isLinkedSourceAvailable(target)) return@requestedLoop
                    if (!expected.matchesLinkedDeviceReadback(importedCard.deviceTransferFields(target.isSim))) return@requestedLoop
                    // If the creation cannot be completed, the contact is already written on the
                    // destination, so it counts with the unconfirmed removals.
                    if (!sourceRepository.completeLinkedContactCreation(link, claim, sourceContactKey(link, entry.lookupKey), importedCard, target.isSim)) {
                        copiedRemovalUnconfirmed++
                        return@requestedLoop
                    }
                }
            } else {
                // An existing mapping is reused only when it is the single mapping and confirmed;
                // a pending one is not written again.
                val mapping = contactMappings.singleOrNull()?.takeIf(ContactSourceMapping::confirmed) ?: return@requestedLoop
                val local = linkedTargetEntries[mapping.sourceContactKey]?.singleOrNull()?.takeIf { it.sources.singleOrNull()?.key == target.key } ?: return@requestedLoop
                val existing = device.linkedCard(local)
                // Existing destination data must still match, otherwise the contact is neither
                // counted nor removed from the source.
                if (!expected.matchesLinkedDeviceReadback(existing.transferReadbackFields(target.isSim, androidCopy))) return@requestedLoop
            }
            // The destination copy is verified; a move also removes the source contact.
            if (move && !removeConfirmedTransferSource { sourceRepository.removeTransferred(source, record) }) {
                // The copy exists but the source removal was not confirmed; this is counted apart
                // from completed contacts.
                copiedRemovalUnconfirmed++
                return@requestedLoop
            }
            completed += record.id
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            // A failure on one contact leaves it out of the transfer; the others continue.
        }
    }
    // The summary receives the deduplicated request count, so skipped contacts show as the gap
    // between requested and completed.
    finishContactTransfer(sourceRepository, source, completed, requested.size, copiedRemovalUnconfirmed, move, synchronize)
}
