package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

// Top-level functions for linking device contacts to source address books: finding the linked
// device contact cards that match a book card and synchronizing the linked device sources.

suspend fun linkedDeviceContactCards(
    device: DeviceAddressBook,
    locations: List<ContactLinkedLocation>,
    contact: VCardDocument
): List<Pair<DeviceAddressContact, VCardDocument>> {
    // Returns early when no location has a usable confirmed link or read permission is missing, so
    // no device query is made.
    if (!locations.any { !it.conflicted && it.confirmed.isNotEmpty() } ||
        !device.hasLinkedReadPermission()
    ) return emptyList()
    val deviceKey = device.linkDeviceKey() ?: return emptyList()
    val sources = device.writableSources().filter { it.canLink }.associateBy { it.linkKey(deviceKey) }
    return buildList {
        for (location in locations) {
            val source = sources[location.link.sourceKey] ?: continue
            // The source is looked up by key first, then the link must still belong to this device
            // and source; a stale or foreign link is ignored.
            if (location.conflicted ||
                location.confirmed.isEmpty() ||
                !location.link.belongsTo(deviceKey, source.linkKey(deviceKey))
            ) continue
            val mappedRevisions = location.confirmed.associateBy { it.sourceContactKey }
            // A source or card that fails to load is skipped; cancellation still propagates.
            val rawRows = try {
                device.linkedSourceContacts(source)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                continue
            }
            // Only rows whose single source is this exact source count; a contact aggregated from
            // several sources is skipped even if one of them matches.
            val rows = rawRows.filter { it.sources.singleOrNull()?.key == source.key }
            for (candidate in rows) {
                val sourceKey = location.link.sourceContactKey(candidate.lookupKey)
                val mapped = mappedRevisions[sourceKey] ?: continue
                val card = try {
                    device.card(candidate)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    continue
                }
                if (mapped.matchesDeviceVariant(source, card, contact)) add(candidate to card)
            }
        }
    }
}

/**
 * Non-SIM sources always match; SIM cards match by imported revision or by content, since a SIM
 * entry can differ from the book card.
 */
fun ContactSourceMapping.matchesDeviceVariant(
    source: DeviceContactSource,
    deviceCard: VCardDocument,
    bookCard: VCardDocument
): Boolean = !source.isSim ||
    sourceRevision == importedVCardUid(deviceCard.raw) ||
    sameContact(deviceCard, bookCard)

suspend fun synchronizeLinkedDeviceSources(
    device: DeviceAddressBook?,
    repository: AddressBookRepository,
    cloud: MorgaCloudController
): List<Exception> = synchronizeLinkedDeviceSources(
    device = device,
    repository = repository,
    isCurrentAccount = { cloud.loadSavedSession()?.userId == repository.scope },
    synchronizeReservations = { cloud.synchronizeAddressBooks(repository) }
)

suspend fun synchronizeLinkedDeviceSources(
    device: DeviceAddressBook?,
    repository: AddressBookRepository,
    isCurrentAccount: suspend () -> Boolean,
    synchronizeReservations: suspend () -> Unit
): List<Exception> = synchronizeLinkedDeviceSources(
    device, repository, isCurrentAccount, false, synchronizeReservations
)
