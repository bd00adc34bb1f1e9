/*
 * Pulls contacts from device contact sources into their linked address books and, for two-way
 * links, pushes book changes back to the device. synchronizeLinkedDeviceSources walks every link
 * the repository holds for the device key, drops sources already covered by hidden DAV mirrors or
 * needing the cloud when localOnly is set, and hands each remaining source to importContactSource.
 * reconcileContactSource reads one source, imports the readable cards, then for bidirectional
 * links writes edited book contacts back to the device. It also reserves and creates device
 * contacts for unmatched book contacts. Account, availability and permission checks are repeated
 * between steps because the device or session can change across suspensions.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Imports every linked writable device source of [device] into [repository].
 * Sources already mirrored to a hidden DAV target are skipped. With [localOnly],
 * links that need the cloud are skipped as well. Returns the failures that were
 * neither cancellations, unavailable sources nor missing permissions.
 */
suspend fun synchronizeLinkedDeviceSources(
    device: DeviceAddressBook?,
    repository: AddressBookRepository,
    isCurrentAccount: suspend () -> Boolean,
    localOnly: Boolean,
    synchronizeReservations: suspend () -> Unit,
): List<Exception> {
    // A missing device or a lack of linked read permission yields no failures at all, not an
    // error.
    if (device == null || !device.hasLinkedReadPermission()) return emptyList()
    if (!isCurrentAccount()) return emptyList()
    val deviceKey = device.linkDeviceKey() ?: return emptyList()
    val links = repository.contactSourceLinksForDevice(deviceKey)
    if (links.isEmpty()) return emptyList()
    // Keyed by the same link key that links carry as sourceKey, so the lookup below pairs each
    // link with its device source.
    val sources = device.writableSources()
        .filter { it.canLink }
        .associateBy { it.linkKey(deviceKey) }
    val hidden = hiddenDavMirrors(DavMirrorKind.CONTACTS)
    // The mirror lookup and the extra repositories are only needed when at least one hidden
    // contacts mirror exists.
    val redundant: Set<String> = if (hidden.isEmpty()) {
        emptySet()
    } else {
        val account = defaultMorgaCloudSessionStore().load()?.userId?.let { defaultAddressBookRepository(it) }
        // The caller's repository, the default one and the signed-in account's one are searched
        // together; distinct drops any that compare equal.
        val repositories = listOfNotNull(repository, defaultAddressBookRepository(), account).distinct()
        device.contactMirrors(
            sources.values.filter { hidden.containsKey(it.linkKey(deviceKey)) },
            repositories,
            hidden,
        )
            .filter { it.hiddenTarget(hidden) != null }
            .mapTo(HashSet()) { it.key }
    }
    val failures = ArrayList<Exception>()
    for (link in links) {
        if (link.sourceKey in redundant) continue
        if (localOnly && repository.contactSourceNeedsCloud(link)) continue
        // Links whose source is not a linkable writable source on this device are skipped
        // silently.
        val source = sources[link.sourceKey] ?: continue
        try {
            importContactSource(
                device,
                source,
                repository,
                link,
                false,
                isCurrentAccount,
                synchronizeReservations,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of the cancellation being
            // recorded as a failure.
            throw e
        } catch (_: ContactSourceUnavailable) {
            // The source disappeared from the device; nothing to import.
        } catch (_: SecurityException) {
            // Contact permissions were revoked; skip this source.
        } catch (e: Exception) {
            // Any other error is collected and the loop goes on with the next link.
            failures += e
        }
    }
    return failures
}

/**
 * Reconciles one device contact source with its linked address book and returns the count of
 * contacts per import outcome.
 */
internal suspend fun reconcileContactSource(
    device: DeviceAddressBook,
    source: DeviceContactSource,
    repository: AddressBookRepository,
    link: ContactSourceLink,
    allowPermissionPrompt: Boolean,
    isCurrentAccount: suspend () -> Boolean,
    synchronizeReservations: (suspend () -> Unit)? = null
): Map<SourceContactImport, Int> {
    // Books owned by a DAV device contact are never reconciled from a device source.
    if (repository.davDeviceContactOwner(link.bookId) != null) throw ContactSourceUnavailable()
    val deviceKey = device.linkDeviceKey() ?: throw ContactSourceUnavailable()
    val sim = source.isSim
    // && binds tighter than ||, so the permission check applies only when allowPermissionPrompt is
    // false.
    if (!source.canLink || !link.belongsTo(deviceKey, source.linkKey(deviceKey)) ||
        !allowPermissionPrompt && !device.hasLinkedReadPermission()
    ) throw ContactSourceUnavailable()
    if (!isCurrentAccount()) throw ContactSourceUnavailable()
    if (!sourceAvailable(device, source)) throw ContactSourceUnavailable()
    repository.duplicateContactSource(link)?.let { throw DuplicateContactSync(it) }
    val contacts = mutableMapOf<String, VCardDocument>()
    val entries = mutableMapOf<String, DeviceAddressContact>()
    var skippedAtRead = 0
    // A lookup key shared by several contacts, a blank key, or a contact in more than one source
    // is not imported: two contacts sharing key "a" add 2 to skippedAtRead.
    device.linkedSourceContacts(source).groupBy { it.lookupKey }.forEach { (key, results) ->
        val entry = results.singleOrNull()?.takeIf {
            key.isNotBlank() && it.sources.singleOrNull()?.key == source.key
        } ?: run {
            skippedAtRead += results.size
            return@forEach
        }
        try {
            device.linkedCard(entry).validate().let {
                // Cards are stored under the link's source contact key, not the raw lookup key;
                // entries keeps the device row for later writes.
                val mapping = link.sourceContactKey(key)
                contacts[mapping] = it
                entries[mapping] = entry
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A card that fails to load or validate counts as skipped rather than aborting the
            // read.
            skippedAtRead++
        }
    }
    // Checked again after reading, since the device key or permission may have changed meanwhile.
    if (device.linkDeviceKey() != deviceKey || !allowPermissionPrompt && !device.hasLinkedReadPermission()) {
        throw ContactSourceUnavailable()
    }
    if (!isCurrentAccount()) throw ContactSourceUnavailable()
    if (!sourceAvailable(device, source)) throw ContactSourceUnavailable()
    // Snapshot taken before importing; the export pass compares against it to leave alone mappings
    // the import changed.
    val beforeMappings = repository.contactSourceMappings(link).associateBy { it.id }
    // After a partial read no recovery is attempted; pending included mappings are reported as
    // unconfirmed creations.
    val recovery = if (skippedAtRead > 0) {
        LinkedContactCreationRecovery(
            completed = 0,
            unconfirmed = beforeMappings.values.count { it.pendingCreation && it.included },
            reservedSourceKeys = emptySet()
        )
    } else {
        repository.recoverLinkedContactCreations(link, beforeMappings.values, contacts, sim)
    }
    val currentContacts = if (skippedAtRead == 0) {
        // Sources reserved by recovery are left out of this import.
        contacts.filterKeys { it !in recovery.reservedSourceKeys }
    } else {
        // After a partial read, only sources with confirmed mappings are imported.
        val current = beforeMappings.values.filter { it.confirmed }.mapTo(HashSet()) { it.sourceContactKey }
        val kept = contacts.filterKeys { it in current }
        // Read cards without a confirmed mapping are counted as skipped: with 5 read and 3
        // confirmed, 2 are added.
        kept.also { skippedAtRead += contacts.size - it.size }
    }
    val counts = repository.importLinkedDeviceContacts(link, currentContacts, sim).toMutableMap()
    count(counts, SourceContactImport.SKIPPED, skippedAtRead)
    count(counts, SourceContactImport.CREATED, recovery.completed)
    count(counts, SourceContactImport.CREATION_UNCONFIRMED, recovery.unconfirmed)
    // One-way links stop here with the import counts.
    if (!link.bidirectional) return counts
    val bookId = link.bookId
    val contactsById = repository.contacts(bookId).filterNot { it.conflict }.associateBy { it.id }
    // One shared holder is passed to every canWrite call in this reconciliation.
    val writeAllowed = Ref.ObjectRef<Boolean?>()
    val mappings = repository.contactSourceMappings(link)
    // Contacts deselected by a selection mapping are excluded even when another mapping includes
    // them.
    val excluded = mappings.filter { it.selection && !it.included }.mapTo(HashSet()) { it.contactId }
    mappings.filter { it.confirmed && it.included && it.contactId !in excluded }.forEach { mapping ->
        if (beforeMappings[mapping.id] != mapping) return@forEach
        val original = contacts[mapping.sourceContactKey] ?: return@forEach
        // Export only when the device card still has the revision recorded in the mapping, so
        // device edits are not overwritten.
        if (importedVCardUid(original.raw) != mapping.sourceRevision) return@forEach
        val contact = contactsById[mapping.contactId] ?: return@forEach
        val current = importedVCardUid(contact.card.raw)
        // The book contact is unchanged since the last sync, so there is nothing to write.
        if (current == mapping.contactRevision) return@forEach
        // Withdraw the unchanged count; the outcome for this contact is counted below.
        count(counts, SourceContactImport.UNCHANGED, -1)
        val expected = contact.card.sourceFields(link, sim, true)
        val previous = original.sourceFields(link, sim)
        var result = SourceContactImport.SKIPPED
        if (expected != null && previous != null) {
            try {
                val updated = when {
                    // Equal source fields need no device write; the original card is confirmed as
                    // is.
                    expected == previous -> original
                    canWrite(
                        allowPermissionPrompt, writeAllowed, isCurrentAccount, device, deviceKey, source
                    ) -> device.writeLinkedContact(
                        entries.getValue(mapping.sourceContactKey),
                        source, original, contact.card
                    )
                    else -> null
                }
                // A write counts only if the source is still present, the account is current and
                // the read-back fields match what was expected.
                updated?.takeIf { sourceAvailable(device, source) && isCurrentAccount() && link.matchesSourceReadback(
                    expected, it.sourceFields(link, sim)
                ) }?.let { document ->
                    val revision = importedVCardUid(document.raw)
                    // If the repository refuses the confirmation, the outcome stays SKIPPED.
                    if (repository.confirmLinkedContactWrite(link, mapping, current, revision)) {
                        result = SourceContactImport.EXPORTED
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                result = SourceContactImport.SKIPPED
            }
        }
        count(counts, result)
    }
    // New device contacts are created only when a reservation callback is given and the whole
    // source was read.
    if (synchronizeReservations != null && skippedAtRead == 0) {
        val mapped = repository.contactSourceMappings(link).filter { it.blocksCreation }.mapTo(HashSet()) { it.contactId }
        // Match keys of every source card and of every book contact already mapped with
        // blocksCreation.
        val existing = contacts.values.flatMapTo(HashSet()) { it.linkedSourceMatchKeys(sim) }
        contactsById.values.filter { it.id in mapped }.flatMapTo(existing) { it.card.linkedSourceMatchKeys(sim) }
        val exactSourceKeys = contacts.values.flatMapTo(HashSet()) {
            it.sourceReadbackFingerprints(link, sim)
        }
        val grouped = contactsById.values.filterNot { it.id in mapped }
            .groupBy { it.card.sourceExportFingerprint(link, sim) }
        // A book contact becomes a candidate only if no other unmapped contact shares its non-null
        // fingerprint, the source has no card with that fingerprint and none of its match keys is
        // taken; two contacts sharing a fingerprint are both skipped.
        val candidates = grouped.mapNotNull { (fingerprint, matches) ->
            matches.singleOrNull()?.takeIf {
                fingerprint != null && fingerprint !in exactSourceKeys &&
                    it.card.linkedSourceMatchKeys(sim).none(existing::contains)
            }
        }
        count(counts, SourceContactImport.SKIPPED, grouped.values.sumOf { it.size } - candidates.size)
        if (candidates.isNotEmpty() &&
            canWrite(allowPermissionPrompt, writeAllowed, isCurrentAccount, device, deviceKey, source)
        ) {
            // Reservations are synchronized before creating; if that fails they are released and
            // the error propagates.
            val creations = repository.reserveLinkedContactCreations(link, candidates, sim)
            try {
                if (creations.isNotEmpty()) synchronizeReservations()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                repository.releaseUnstartedContactCreations(creations)
                throw error
            }
            // After synchronizing, a reservation proceeds only if confirmed, the source is still
            // present and the book contact's revision is unchanged.
            val confirmed = repository.confirmedLinkedContactCreations(link)
            val stillInSource = sourceAvailable(device, source)
            val currentContacts = repository.contacts(bookId).filterNot { it.conflict }.associateBy { it.id }
            creations.forEach { pending ->
                val contact = currentContacts[pending.contactId]?.takeIf {
                    pending.id in confirmed && stillInSource &&
                        importedVCardUid(it.card.raw) == pending.contactRevision
                }
                if (contact == null ||
                    !canWrite(allowPermissionPrompt, writeAllowed, isCurrentAccount, device, deviceKey, source)
                ) {
                    // Released reservations are counted as skipped.
                    repository.releaseUnstartedContactCreations(listOf(pending))
                    count(counts, SourceContactImport.SKIPPED)
                    return@forEach
                }
                val created = try {
                    device.createLinkedContact(source, contact.card)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // A failed device create yields null, so this contact ends up counted as
                    // CREATION_UNCONFIRMED, not skipped.
                    null
                }
                var completed = false
                // The created contact must belong to this source alone before the creation is
                // completed in the repository.
                created
                    ?.takeIf { (entry, _) ->
                        entry.sources.singleOrNull()?.key == source.key &&
                            sourceAvailable(device, source) && isCurrentAccount()
                    }
                    ?.let { (entry, document) ->
                        val sourceKey = link.sourceContactKey(entry.lookupKey)
                        completed = repository.completeLinkedContactCreation(
                            link, pending, sourceKey, document, sim
                        )
                    }
                count(
                    counts,
                    if (completed) SourceContactImport.CREATED else SourceContactImport.CREATION_UNCONFIRMED
                )
            }
        } else {
            // With no candidates this adds zero; otherwise writing was not allowed.
            count(counts, SourceContactImport.SKIPPED, candidates.size)
        }
    }
    // Zero or negative totals are dropped, for example an UNCHANGED count fully withdrawn by
    // exports.
    return counts.filterValues { it > 0 }
}
