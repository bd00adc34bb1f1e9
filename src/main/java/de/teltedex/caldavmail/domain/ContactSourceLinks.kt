/*
 * Links device contact sources to address books and moves cards between them. Link keys and
 * per-contact source keys are hashed from encoded fields, so one source gets a different key on
 * each device. linkedDeviceContactCards reads the linkable sources and keeps the device cards
 * whose confirmed mappings match a book card. Imports run under the repository's
 * linkedSourceSyncMutex. Reservations write mappings that hold an export fingerprint.
 * recoverLinkedContactCreations later binds such a mapping to a source card whose readback
 * fingerprint matches. importLinkedDeviceContacts matches, updates or marks as a conflict each
 * source card against the stored mappings.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

// Contact source record type constants and helpers that build link keys, read
// device contact sources and attach display labels to linked contacts.
const val UnlinkedContactSource = ""

/**
 * The key mixes the marker text, the device key and the source's own key before hashing.
 * linkedDeviceContactCards compares it with a location's link.sourceKey.
 */
fun DeviceContactSource.linkKey(deviceKey: String): String =
    importedVCardUid(
        CollectionFields.encode("contact-link-source", deviceKey, key)
    )

/**
 * Keys a single source contact within this link. Confirmed mappings are looked up by this value
 * through their sourceContactKey.
 */
fun ContactSourceLink.sourceContactKey(lookupKey: String): String =
    importedVCardUid(
        CollectionFields.encode(sourceKey, lookupKey)
    )

/**
 * A null device gives a result built only from false. Otherwise the sources list is empty when
 * there is no device key or no read permission, and holds only sources that canLink when both are
 * present.
 */
suspend fun DeviceAddressBook?.readDeviceContactSources(): DeviceContactSources {
    if (this == null) {
        return DeviceContactSources(false)
    }
    val deviceKey = linkDeviceKey()
    val readPermissionGranted = hasLinkedReadPermission()
    val sources = if (deviceKey == null || !readPermissionGranted) {
        emptyList()
    } else {
        writableSources().filter { it.canLink }
    }
    return DeviceContactSources(true, deviceKey, readPermissionGranted, sources)
}

// Top-level functions for linking device contacts to source address books: finding the linked
// device contact cards that match a book card and synchronizing the linked device sources.

suspend fun linkedDeviceContactCards(
    device: DeviceAddressBook,
    locations: List<ContactLinkedLocation>,
    contact: VCardDocument
): List<Pair<DeviceAddressContact, VCardDocument>> {
    // Returns early, before any device call, when no location is both unconflicted and confirmed.
    if (!locations.any { !it.conflicted && it.confirmed.isNotEmpty() } ||
        !device.hasLinkedReadPermission()
    ) return emptyList()
    val deviceKey = device.linkDeviceKey() ?: return emptyList()
    // Indexed by link key so that a location's link.sourceKey finds its source directly.
    val sources = device.writableSources().filter { it.canLink }.associateBy { it.linkKey(deviceKey) }
    return buildList {
        for (location in locations) {
            val source = sources[location.link.sourceKey] ?: continue
            // A location is used only when its link belongs to this device and source. This stops
            // a link made on another device from reading these rows.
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
            // Keeps only rows whose single source is this one. singleOrNull drops rows with no
            // source and rows with several.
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
                // A device card is returned only if its confirmed mapping accepts it as a variant
                // of the book card.
                if (mapped.matchesDeviceVariant(source, card, contact)) add(candidate to card)
            }
        }
    }
}

/**
 * Any non-SIM source matches. A SIM card matches when the stored sourceRevision equals the hash of
 * the device card's raw text, or when sameContact holds.
 */
fun ContactSourceMapping.matchesDeviceVariant(
    source: DeviceContactSource,
    deviceCard: VCardDocument,
    bookCard: VCardDocument
): Boolean = !source.isSim ||
    sourceRevision == importedVCardUid(deviceCard.raw) ||
    sameContact(deviceCard, bookCard)

/**
 * The account counts as current when the saved session's userId equals repository.scope.
 * Reservations are synchronized through the cloud controller.
 */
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

/**
 * Every caller of this overload gets the delegate's fourth argument set to false.
 */
suspend fun synchronizeLinkedDeviceSources(
    device: DeviceAddressBook?,
    repository: AddressBookRepository,
    isCurrentAccount: suspend () -> Boolean,
    synchronizeReservations: suspend () -> Unit
): List<Exception> = synchronizeLinkedDeviceSources(
    device, repository, isCurrentAccount, false, synchronizeReservations
)

// Serializes the import on the repository's sync mutex and delegates the reconciliation.
internal suspend fun importContactSource(
    device: DeviceAddressBook,
    source: DeviceContactSource,
    repository: AddressBookRepository,
    link: ContactSourceLink,
    allowPermissionPrompt: Boolean = true,
    isCurrentAccount: suspend () -> Boolean = { true },
    synchronizeReservations: (suspend () -> Unit)? = null
): Map<SourceContactImport, Int> = repository.linkedSourceSyncMutex.withLock {
    // withLock keeps two reconciliations on the same repository from interleaving their mapping
    // reads and writes.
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

internal suspend fun AddressBookRepository.recoverLinkedContactCreations(
    link: ContactSourceLink,
    mappings: Collection<ContactSourceMapping>,
    cards: Map<String, VCardDocument>,
    sim: Boolean,
): LinkedContactCreationRecovery {
    // Only included mappings still pending creation can be recovered.
    val pending = mappings.filter { it.pendingCreation && it.included }
    if (pending.isEmpty()) return LinkedContactCreationRecovery(0, 0, emptySet())
    // For reservations, sourceRevision holds the export fingerprint, so claims are grouped by
    // fingerprint.
    val pendingByHash = pending.groupBy { it.sourceRevision }
    // Source keys that already have a confirmed mapping are left out, so a card that is already
    // mapped is never claimed a second time.
    val sourceKeysWithAttempts = mappings.asSequence()
        .filter { it.confirmed }
        .mapTo(mutableSetOf()) { it.sourceContactKey }
    // Maps each remaining source key to the readback fingerprints it shares with the pending
    // claims. Cards that share none are dropped.
    val candidates = cards.asSequence()
        .filterNot { (sourceKey, _) -> sourceKey in sourceKeysWithAttempts }
        .mapNotNull { (sourceKey, card) ->
            val hashes = card.sourceReadbackFingerprints(link, sim)
                .intersect(pendingByHash.keys)
            if (hashes.isEmpty()) null else sourceKey to hashes
        }
        .toMap()
    // Inverts candidates into fingerprint to source keys, so a claim can see how many cards carry
    // its fingerprint.
    val sourceKeysByHash = candidates.asSequence()
        .flatMap { (key, hashes) -> hashes.asSequence().map { it to key } }
        .groupBy({ it.first }, { it.second })
    var completed = 0
    // Example: if claims A and B both hold fingerprint F, hashCandidates is 2 and both are
    // skipped. If card K matches F and G, keysForCandidate is 2 and K is skipped. If two cards
    // carry F, singleOrNull gives null and the claim is skipped.
    pending.forEach { claim ->
        val sourceKey = sourceKeysByHash[claim.sourceRevision]?.singleOrNull() ?: return@forEach
        // Only complete when the fingerprint and the source contact match each other unambiguously.
        val hashCandidates = pendingByHash.getValue(claim.sourceRevision).size
        val keysForCandidate = candidates.getValue(sourceKey).size
        if (hashCandidates != 1 || keysForCandidate != 1) return@forEach
        if (completeLinkedContactCreation(link, claim, sourceKey, cards.getValue(sourceKey), sim)) {
            completed++
        }
    }
    // The remaining count includes ambiguous claims and claims whose completion returned false.
    return LinkedContactCreationRecovery(completed, pending.size - completed, candidates.keys)
}

internal suspend fun sourceAvailable(
    device: DeviceAddressBook,
    source: DeviceContactSource,
): Boolean = device.isLinkedSourceAvailable(source)

internal fun count(
    counts: MutableMap<SourceContactImport, Int>,
    result: SourceContactImport,
    count: Int = 1,
) {
    // Example: with counts {UPDATED=2}, count(counts, UPDATED, 3) stores 5. A missing key starts
    // from 0.
    if (count == 0) return
    counts.put(result, counts.getOrElse(result) { 0 } + count)
}

/**
 * Decides whether the given contact source may be written for this device.
 * When prompting is allowed, write permission is requested at most once and the answer is
 * cached in [writeAllowed]. Writing also needs the source to be available, the device to be
 * linked to [deviceKey], and the account to still be current.
 */
internal suspend fun canWrite(
    allowPermissionPrompt: Boolean,
    writeAllowed: Ref.ObjectRef<Boolean?>,
    isCurrentAccount: suspend () -> Boolean,
    device: DeviceAddressBook,
    deviceKey: String,
    source: DeviceContactSource
): Boolean {
    // The prompt is shown only while no answer is cached and the account is current. A false
    // answer is cached as well, so the user is not asked again.
    val permitted = if (allowPermissionPrompt) {
        if (writeAllowed.element == null && isCurrentAccount()) {
            writeAllowed.element = device.requestTransferWritePermission()
        }
        writeAllowed.element == true
    } else {
        device.hasLinkedWritePermission()
    }
    if (!permitted) return false
    if (!sourceAvailable(device, source)) return false
    // Refuses when the device's link key has changed since deviceKey was read.
    if (device.linkDeviceKey() != deviceKey) return false
    // The account is checked last, after the permission, source and device checks.
    return isCurrentAccount()
}

/**
 * Reserves the creation of [contacts] in the source of [link] ("create:" mappings holding the
 * export fingerprint); contacts already mapped are left out, and an excluded selection too
 * unless [requested] (an explicit transfer).
 */
suspend fun AddressBookRepository.reserveLinkedContactCreations(
    link: ContactSourceLink,
    contacts: List<AddressBookContact>,
    sim: Boolean,
    requested: Boolean = false,
): List<ContactSourceMapping> {
    // Every mapping that blocks creation also blocks its contact. When requested is true,
    // selection mappings stop blocking.
    val blocked = contactSourceMappings(link).filter { it.blocksCreation && (!requested || !it.selection) }.map { it.contactId }.toSet()
    return contacts.filter { it.bookId == link.bookId && it.id !in blocked }.mapNotNull { contact ->
        val fingerprint = contact.card.sourceExportFingerprint(link, sim) ?: return@mapNotNull null
        // A mapping is returned only if saveMapping returned true.
        ContactSourceMapping(link.bookId, link.id, "create:" + newCalendarRecordId(), contact.id, fingerprint, importedVCardUid(contact.card.raw))
            .takeIf { saveMapping(it) }
    }
}

/**
 * Reads the cards of the source of [link] (by source contact key) into its book: a new card
 * is matched to an unmapped contact that is the same person or created; a changed card
 * updates a book contact unchanged since, or is kept as a source conflict when both changed.
 */
internal suspend fun AddressBookRepository.importLinkedDeviceContacts(link: ContactSourceLink, cards: Map<String, VCardDocument>, sim: Boolean): Map<SourceContactImport, Int> {
    // single throws unless exactly one book has the link's bookId.
    val book = books().single { it.id == link.bookId }
    val counts = mutableMapOf<SourceContactImport, Int>()
    // This local count shadows the top-level count and always adds 1.
    fun count(result: SourceContactImport) { counts[result] = (counts[result] ?: 0) + 1 }
    val mappings = contactSourceMappings(link)
    val confirmed = mappings.filter { it.confirmed }.associateBy { it.sourceContactKey }
    // Mutable so that a contact matched or created for one card cannot be matched again by a later
    // card in the same pass.
    val mappedContacts = mappings.filter { it.blocksCreation }.map { it.contactId }.toMutableSet()
    val contacts = contacts(book.id).associateBy { it.id }
    // Holds the ids of conflict records that are not deleted. Conflicts are stored under the
    // mapping id.
    val conflicts = store.snapshot().records.filter { it.type == LOCAL_SOURCE_CONFLICT_TYPE && !it.deleted }.map { it.id }.toSet()
    cards.forEach { (sourceKey, card) ->
        val revision = importedVCardUid(card.raw)
        val mapping = confirmed[sourceKey]
        if (mapping == null) {
            // A match must be the only unmapped, unconflicted contact that is the same person.
            // With zero or several matches, a new contact with a fresh urn:uuid is created.
            val match = contacts.values.filter { it.id !in mappedContacts && !it.conflict && sameContact(it.card, card) }.singleOrNull()
            val contactId = match?.id ?: save(book, null, card.withUid("urn:uuid:" + newCalendarRecordId()))
            // The created contact is read back so that contactRevision hashes the card as stored.
            val stored = match?.card ?: contacts(book.id).single { it.id == contactId }.card
            mappedContacts += contactId
            // Counted SKIPPED when saveMapping returns false; the saved or matched contact stays.
            if (saveMapping(ContactSourceMapping(book.id, link.id, sourceKey, contactId, revision, importedVCardUid(stored.raw)))) {
                count(if (match != null) SourceContactImport.MATCHED else SourceContactImport.IMPORTED)
            } else count(SourceContactImport.SKIPPED)
            return@forEach
        }
        val contact = contacts[mapping.contactId]
        when {
            // The source card is unchanged since the last import, so any open conflict for this
            // mapping is cleared.
            revision == mapping.sourceRevision -> {
                if (mapping.id in conflicts) store.markDeleted(setOf(LOCAL_SOURCE_CONFLICT_TYPE to mapping.id))
                count(SourceContactImport.UNCHANGED)
            }
            contact == null || !mapping.included -> count(SourceContactImport.SKIPPED)
            // The source card has changed and the book contact has not, because its hash still
            // equals contactRevision. The source changes are applied.
            !contact.conflict && importedVCardUid(contact.card.raw) == mapping.contactRevision -> {
                // A CardDAV link takes the source card and keeps the book uid. SIM and device
                // merges return null when they cannot merge, which is then stored as a conflict.
                val merged = when {
                    link.isCardDav -> card.withUid(contact.card.uid)
                    sim -> contact.card.mergeLinkedSimFields(card)
                    else -> contact.card.mergeLinkedAndroidFields(card)
                }
                if (merged == null) {
                    saveSourceConflict(mapping, revision, card)
                    count(SourceContactImport.CONFLICT)
                } else {
                    save(book, contact.id, merged, contact.card)
                    // Both revisions are refreshed, and the contact revision is hashed from the
                    // validated merged card.
                    val updated = mapping.copy(sourceRevision = revision, contactRevision = importedVCardUid(merged.validate().raw))
                    count(if (saveMapping(updated, mapping)) SourceContactImport.UPDATED else SourceContactImport.SKIPPED)
                }
            }
            else -> {
                // Both sides changed since the last import, so the source card is kept as a
                // conflict and the contact is left as it is.
                saveSourceConflict(mapping, revision, card)
                count(SourceContactImport.CONFLICT)
            }
        }
    }
    return counts
}
