/*
 * Transfers chosen device contacts into an address book, optionally removing them from the device,
 * and reports the counts as a ContactTransferResult. transferDeviceContacts holds the target
 * repository's linked-source mutex for the whole run. It snapshots each contact, imports the cards
 * not already mapped, synchronizes, and then counts only contacts whose destination copy matches
 * their snapshot. conflictedEntries withholds linked contacts whose mapping is in conflict, both
 * before and after import. finishContactTransfer builds the result for a move from another book
 * once a source sync confirms the removals.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

// Copies or moves device contacts into the target address book. A device contact is only removed
// after the destination confirms the imported card.
suspend fun transferDeviceContacts(
    device: DeviceAddressBook,
    targetRepository: AddressBookRepository,
    target: AddressBook,
    contacts: List<DeviceAddressContact>,
    move: Boolean,
    synchronize: suspend (AddressBookRepository, AddressBook) -> Unit
): ContactTransferResult = targetRepository.linkedSourceSyncMutex.withLock {
    // Entries sharing a lookupKey collapse to one, so three entries with two sharing a key give a
    // requested size of 2.
    val requested = contacts.distinctBy(DeviceAddressContact::lookupKey)
    // Only a source that exists and is marked not writable fails here; a null source passes.
    require(target.source?.writable != false)
    if (move) check(device.requestTransferWritePermission()) { "contacts.android_permission" }
    // Syncing first lets the mapping and confirmation lookups below see the current destination
    // state.
    if (target.source != null || target.synchronized) synchronize(targetRepository, target)
    val sourceSnapshots = requested.mapNotNull { entry ->
        try {
            // For a move, entries the device cannot move, or that have no move snapshot, are
            // dropped silently.
            if (move && !entry.canMoveFromDevice()) return@mapNotNull null
            val snapshot = if (move)
                device.prepareContactMove(entry) ?: return@mapNotNull null
            else DeviceContactMoveSnapshot(device.linkedCard(entry))
            snapshot.card.validate()
            entry to snapshot
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Contacts that cannot be read or validated are skipped.
            null
        }
    }
    // Source links are only consulted for a synchronized book with no source of its own.
    val deviceKey = if (target.synchronized && target.source == null) device.linkDeviceKey() else null
    val linkCandidates =
        if (deviceKey == null) emptyMap()
        else targetRepository.contactSourceLinks(target.id).filter { it.deviceKey == deviceKey }
            .associateBy { it.sourceKey }
    val links = if (deviceKey == null) emptyMap() else sourceSnapshots.mapNotNull { (entry, _) ->
        val source = entry.sources.singleOrNull() ?: return@mapNotNull null
        linkCandidates[source.linkKey(deviceKey)]?.let { entry.lookupKey to it }
    }.toMap()
    // Confirmed mappings are loaded once per distinct link and keyed by source contact key.
    val mappings = links.values.toSet().associateWith {
        targetRepository.contactSourceMappings(it).filter(ContactSourceMapping::confirmed)
            .associateBy { mapping -> mapping.sourceContactKey }
    }
    // A lookupKey present here already has a destination contact, so its card is not imported
    // again.
    val mappedIds = links.mapNotNull { (lookupKey, link) ->
        mappings.getValue(link)[link.sourceContactKey(lookupKey)]?.let { lookupKey to it.contactId }
    }.toMap()
    val blocked = conflictedEntries(links, targetRepository, target, mappedIds)
    val eligible = sourceSnapshots.filterNot { (entry) -> blocked.contains(entry.lookupKey) }
    targetRepository.importCards(target.id, eligible.filterNot { (entry) -> mappedIds.containsKey(entry.lookupKey) }.map { (_, snapshot) -> snapshot.card })
    try {
        synchronize(targetRepository, target)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // A failed synchronization is tolerated; the confirmation check below decides the outcome.
    }
    val confirmed = targetRepository.confirmedTransferContacts(target.id)
    val byUid = confirmed.values.groupBy(VCardDocument::uid)
    // Conflicts are rechecked, since the import and the sync may have introduced new ones.
    val blockedAfterImport = conflictedEntries(links, targetRepository, target, mappedIds)
    var completed = 0; var removalUnconfirmed = 0
    eligible.forEach { (entry, snapshot) ->
        if (blockedAfterImport.contains(entry.lookupKey)) return@forEach
        val document = snapshot.card
        // A mapped entry matches when its confirmed contact contains the transfer fields;
        // otherwise its uid must match exactly one confirmed card with equal properties.
        val destinationMatches = mappedIds[entry.lookupKey]?.let { confirmed[it]?.containsTransferFields(document) == true }
            ?: (byUid[document.uid]?.singleOrNull()?.properties == document.properties)
        if (!destinationMatches) return@forEach
        // For a move, the device contact is only removed here, after the destination match.
        val sourceRemoved = !move ||
            removeConfirmedTransferSource { device.removeTransferredContact(entry, snapshot) }
        if (sourceRemoved) completed++
        else removalUnconfirmed++
    }
    // With 5 requested, 3 completed and 1 removal unconfirmed, 1 is failed; skipped, blocked and
    // unmatched entries all land in that count.
    ContactTransferResult(completed, requested.size - completed - removalUnconfirmed, 0, removalUnconfirmed)
}

internal suspend fun finishContactTransfer(
    repository: AddressBookRepository,
    source: AddressBook,
    completed: Set<String>,
    requested: Int,
    copiedRemovalUnconfirmed: Int,
    move: Boolean,
    synchronize: suspend (AddressBookRepository, AddressBook) -> Unit
): ContactTransferResult {
    val failed = requested - completed.size - copiedRemovalUnconfirmed
    // Copies, and moves that completed nothing, need no source sync or removal check.
    if (!move || completed.isEmpty()) {
        return ContactTransferResult(completed.size, failed, 0, copiedRemovalUnconfirmed)
    }
    try {
        synchronize(repository, source)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failed sync does not stop the removals from being confirmed below.
    }
    val removed = repository.confirmedTransferRemovals(source.id, completed)
    // Completed removals that the source does not confirm go into the third count; for example, 4
    // completed and 3 removed give 1.
    return ContactTransferResult(removed, failed, completed.size - removed, copiedRemovalUnconfirmed)
}

/**
 * A missing index reads as an empty component, and blank decoded values are dropped.
 */
private fun values(parts: List<String>, index: Int): List<String> =
    VCardDocument.decodeTextList(parts.getOrElse(index) { "" }).filter(String::isNotBlank)

private fun hasAnyPart(parts: List<String>, vararg indexes: Int): Boolean =
    indexes.any { index -> parts.getOrNull(index)?.isNotBlank() == true }

private fun comparable(
    projection: VCardProperty,
    expectedParameters: DeviceTransferParameters,
    fieldCount: Int,
    field: VCardProperty
): List<String>? {
    // A field is comparable only with the same name and the same transfer parameters as the
    // projection.
    if (
        field.name != projection.name ||
        deviceTransferParameters(field) != expectedParameters
    ) {
        return null
    }
    val parts = VCardDocument.splitComponents(field.value)
    // Non-blank components beyond fieldCount reject the field; shorter values are padded with
    // empty strings, so with fieldCount 2 the parts ["a"] become ["a", ""].
    if (parts.drop(fieldCount).any(String::isNotBlank)) return null
    return List(fieldCount) { index -> parts.getOrElse(index) { "" } }
}

internal suspend fun conflictedEntries(
    linkedEntries: Map<String, de.teltedex.caldavmail.domain.ContactSourceLink>,
    targetRepository: AddressBookRepository,
    target: AddressBook,
    mappedContactIds: Map<String, String>
): Set<String> {
    if (linkedEntries.isEmpty()) return emptySet()
    return targetRepository.conflictedSourceMappings(target.id)
        .groupBy { it.linkId }
        .let { conflicts ->
            linkedEntries.filter { (lookupKey, link) ->
                conflicts[link.id].orEmpty().any { conflict ->
                    conflict.sourceContactKey == link.sourceContactKey(lookupKey) ||
                        conflict.contactId == mappedContactIds[lookupKey]
                }
            }.keys
        }
}
