/*
 * Copies a device calendar's remote resources into the local calendar as the binding's initial
 * seed, then marks the first copy finished. copy runs every seed under one mutex that all
 * instances share, on the default dispatcher. copyLocked first settles operations left in dispatch
 * and refuses to go on while retries or non-seed work are open. It then projects each remote
 * resource and runs one pull-upsert operation per projection through the bridge, reusing a
 * matching prepared one. The binding is re-read through current between steps, and the seed
 * completes only when the source revision is unchanged and every projection is confirmed locally.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * participantAddresses supplies the binding's own addresses, which are passed to each projection
 * and compared against stored prepared payloads.
 */
internal class DavDeviceCalendarSeed(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val participantAddresses: suspend (DavDeviceBinding) -> Set<String>,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
) {
    /**
     * The bridge shares the binding store and device key; recover, enqueue, run and
     * finishInitialCopy all go through it.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * Reloads the binding and throws DavDeviceBindingChanged if it is gone, belongs to another
     * device, is not a calendar, has another generation, has left SEEDING or already finished its
     * initial seed. Calling it after each bridge step makes any concurrent change abort the seed.
     */
    private suspend fun current(bindingId: String, generation: Long): DavDeviceBinding {
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        if (binding.source.deviceKey != deviceKey ||
            binding.source.kind != DavDeviceKind.CALENDAR ||
            binding.generation != generation ||
            binding.phase != DavDevicePhase.SEEDING ||
            binding.initialSeedComplete
        ) throw DavDeviceBindingChanged()
        return binding
    }

    /**
     * The lock is taken before switching dispatchers, so a second call waits until the running
     * seed has fully returned.
     */
    suspend fun copy(bindingId: String, generation: Long): DavDeviceCalendarSeedResult = copyLock.withLock {
        withContext(Dispatchers.Default) { copyLocked(bindingId, generation) }
    }

    private suspend fun copyLocked(bindingId: String, generation: Long): DavDeviceCalendarSeedResult {
        var binding = current(bindingId, generation)
        // This executor has no validateSource, because the remote inventory has not been fetched
        // yet during recovery.
        val recovery = DavDeviceCalendarExecutor(originals, contents, writer)
        // Resolve seed operations left in dispatch by an interrupted run.
        for (record in binding.operations.filter { it.state == DavDeviceOperationState.DISPATCHING }) {
            // Only seed pull-upserts can be recovered here; any other operation left dispatching
            // has an outcome this class cannot settle.
            if (record.origin != DavDeviceOperationOrigin.INITIAL_SEED ||
                record.kind != DavDeviceOperationKind.PULL_UPSERT
            ) return blocked("unknown_outcome")
            if (!bridge.recover(bindingId, record.id, recovery)) {
                return blocked("unknown_outcome")
            }
            // Recovery changes operation states, so the binding is reloaded before the next record
            // is inspected.
            binding = current(bindingId, generation)
        }
        if (binding.operations.any {
                it.state == DavDeviceOperationState.NOT_APPLIED ||
                    it.state == DavDeviceOperationState.SUSPENDED
            }
        ) return blocked("explicit_retry_required")
        if (binding.operations.any {
                it.origin != DavDeviceOperationOrigin.INITIAL_SEED &&
                    it.state != DavDeviceOperationState.CONFIRMED
            }
        ) return blocked("pending_administration")
        val inventory = source.inventory(bindingId, generation)
        val local = contents.inventory(binding)
        // Unlike the blocked returns, an incoherent local calendar fails with an exception from
        // require.
        requireCoherentLocal(binding, local)
        davCalendarConfiguredSetup(binding, local.calendar)
        val addresses = participantAddresses(binding).toSet()
        val remoteById = inventory.resources.associateBy { it.href }
        // A mapped resource that no longer exists remotely cannot be seeded.
        if (binding.mappings.any { it.resourceId !in remoteById }) {
            return blocked("remote_removed_during_seed")
        }
        // Keeps, in operation order, the original reference of each still-valid prepared seed
        // operation, keyed by resource href.
        val prepared = LinkedHashMap<String, CalendarOriginalReference>()
        for (record in binding.operations.filter { it.state == DavDeviceOperationState.PREPARED }) {
            if (record.origin != DavDeviceOperationOrigin.INITIAL_SEED ||
                record.kind != DavDeviceOperationKind.PULL_UPSERT
            ) return blocked("pending_source_changed")
            val payload = DavDeviceCalendarWritePayload.decode(record.payloadReference)
            val remote = remoteById[payload.resourceId] ?: return blocked("pending_source_changed")
            // A prepared operation stays usable only if its source, resource key, etag identity
            // and trimmed non-empty participant addresses still match, and its stored original
            // text equals the current remote text.
            if (payload.source != binding.source ||
                davCalendarResourceKey(remote.href) != record.entityKey ||
                calendarMailEtagIdentity(record.expectedRemoteVersion) !=
                calendarMailEtagIdentity(remote.etag) ||
                payload.participantAddresses !=
                addresses.map(String::trim).filter(String::isNotEmpty).toSet()
            ) return blocked("pending_source_changed")
            if (originals.load(payload.original).text != remote.icalendar) {
                return blocked("pending_source_changed")
            }
            // Two prepared operations for the same resource fail here.
            require(prepared.put(payload.resourceId, payload.original) == null)
        }
        val projections = inventory.resources.map { remote ->
            currentCoroutineContext().ensureActive()
            inventory.revalidate()
            // The reference handed to publish is chosen in order: a prepared operation's, then the
            // existing mapping's, then the payload of the last pull-upsert for this resource key
            // in any state.
            val reference = prepared[remote.href] ?: binding.mappings
                .firstOrNull { it.resourceId == remote.href }?.original
                ?: binding.operations
                    .lastOrNull {
                        it.kind == DavDeviceOperationKind.PULL_UPSERT &&
                            it.entityKey == davCalendarResourceKey(remote.href)
                    }?.let {
                        DavDeviceCalendarWritePayload.decode(it.payloadReference).let { payload ->
                            require(payload.source == binding.source && payload.resourceId == remote.href)
                            payload.original
                        }
                    }
            val original = originals.publish(remote.icalendar, reference)
            prepareDavDeviceCalendarProjection(
                resource = remote,
                originals = originals,
                reference = original.reference,
                ownAddresses = addresses,
            ).also { validateDavCalendarCapabilities(binding, local.calendar, it) }
        }
        // Every prepared operation must correspond to some projection, ignoring schema version; a
        // leftover one means the source moved since it was prepared.
        if (binding.operations.any { record ->
                record.state == DavDeviceOperationState.PREPARED &&
                    projections.none { p -> matches(record, binding, p, schemaVersion = false) }
            }) {
            return blocked("pending_source_changed")
        }
        // During execution this executor revalidates the inventory through validateSource.
        val executor = DavDeviceCalendarExecutor(
            originals = originals,
            contents = contents,
            writer = writer,
            validateSource = { inventory.revalidate() },
        )
        for (latest in projections) {
            binding = current(bindingId, generation)
            // A prepared operation written under an older payload schema is replayed before the current projection.
            val historical = binding.operations.filter {
                it.state == DavDeviceOperationState.PREPARED &&
                    matches(it, binding, latest, schemaVersion = false) &&
                    DavDeviceCalendarWritePayload.decode(it.payloadReference).schemaVersion !=
                    latest.schemaVersion
            }
            // At most one older-schema operation may exist per resource; it is replayed first,
            // then the current projection.
            require(historical.size <= 1)
            for (projection in historical.map {
                loadDavDeviceCalendarWriteProjection(it, originals)
            } + latest) {
                inventory.revalidate()
                binding = current(bindingId, generation)
                val beforeLocal = contents.inventory(binding)
                requireCoherentLocal(binding, beforeLocal)
                // Projections already confirmed against the current local state are skipped, so a
                // rerun after an interruption does not write them again.
                if (confirmed(binding, projection, beforeLocal)) continue
                val pending = binding.operations.filter {
                    it.state == DavDeviceOperationState.PREPARED &&
                        matches(it, binding, projection)
                }
                require(pending.size <= 1)
                // The expected provider version is the local revision read just before this write.
                val operation = pending.singleOrNull() ?: DavDeviceOperation(
                    id = newCalendarRecordId(),
                    generation = generation,
                    kind = DavDeviceOperationKind.PULL_UPSERT,
                    origin = DavDeviceOperationOrigin.INITIAL_SEED,
                    entityKey = davCalendarResourceKey(projection.resourceId),
                    payloadReference = DavDeviceCalendarWritePayload
                        .of(binding.source, projection).encode(),
                    expectedRemoteVersion = projection.remoteVersion,
                    expectedProviderVersion = beforeLocal.revision,
                )
                inventory.revalidate()
                // A reused prepared operation is already stored, so only a new one is enqueued.
                if (pending.isEmpty()) binding = bridge.enqueue(binding, operation)
                if (!bridge.run(bindingId, operation.id, executor)) {
                    return blocked("operation_not_dispatched")
                }
                binding = current(bindingId, generation)
                // A dispatched operation that did not end CONFIRMED needs an explicit retry rather
                // than a silent rerun.
                if (binding.operations.single { it.id == operation.id }.state !=
                    DavDeviceOperationState.CONFIRMED
                ) return blocked("explicit_retry_required")
            }
        }
        val revision = source.inventory(bindingId, generation)
        inventory.revalidate()
        // A fresh inventory with another revision means the source changed while resources were
        // being written.
        if (revision.revision != inventory.revision) return blocked("source_changed_during_seed")
        binding = current(bindingId, generation)
        val confirmedLocal = contents.inventory(binding)
        requireCoherentLocal(binding, confirmedLocal)
        davCalendarConfiguredSetup(binding, confirmedLocal.calendar)
        // Confirmation is checked again against the final local inventory, since later writes
        // could have affected earlier events.
        if (projections.any { !confirmed(binding, it, confirmedLocal) }) {
            return blocked("unconfirmed_content")
        }
        revision.revalidate()
        inventory.revalidate()
        // The digest covers a fixed label, the remote revision and the confirmed local revision.
        val digest = calendarOriginalDigest(
            CollectionFields.encode("dav-calendar-seed-v1", inventory.revision, confirmedLocal.revision)
                .encodeToByteArray(),
        )
        return DavDeviceCalendarSeedResult.Complete(bridge.finishInitialCopy(binding, digest))
    }

    /**
     * With schemaVersion false, the stored payload is decoded, given the projection's schema
     * version and re-encoded, so a record that differs only in schema still matches. Generation,
     * origin, kind and etag identity must match in either mode.
     */
    private fun matches(
        record: DavDeviceOperation,
        binding: DavDeviceBinding,
        projection: DavDeviceCalendarProjection,
        schemaVersion: Boolean = true,
    ) =
        record.generation == binding.generation &&
            record.origin == DavDeviceOperationOrigin.INITIAL_SEED &&
            record.kind == DavDeviceOperationKind.PULL_UPSERT &&
            (
                if (schemaVersion) record.payloadReference
                else DavDeviceCalendarWritePayload.decode(record.payloadReference).copy(
                    schemaVersion = projection.schemaVersion,
                ).encode()
                ) == DavDeviceCalendarWritePayload.of(binding.source, projection).encode() &&
            calendarMailEtagIdentity(record.expectedRemoteVersion) ==
            calendarMailEtagIdentity(projection.remoteVersion)

    /**
     * The mapped provider ids must equal the local event ids exactly, so a local event without a
     * mapping fails. Each mapped row must also be neither dirty nor deleted, and its computed
     * revision must equal the mapping's providerVersion.
     */
    private fun requireCoherentLocal(
        binding: DavDeviceBinding,
        inventory: DavDeviceCalendarInventory,
    ) {
        require(binding.mappings.map { it.providerId }.toSet() ==
            inventory.events.map { it.id.toString() }.toSet()
        ) { "Der Erstimport enthält nicht zugeordnete lokale Termine." }
        val events = inventory.events.associateBy { it.id.toString() }
        require(
            binding.mappings.all {
                val row = events.getValue(it.providerId)
                row["dirty"] == "0" &&
                    row["deleted"] == "0" &&
                    it.providerVersion == davCalendarEventRevision(inventory, row)
            }
        ) { "Lokale Änderungen verhindern den Abschluss der Erstübernahme." }
    }

    /**
     * Finds the last confirmed matching operation and replays it as a DISPATCHING probe on a copy
     * of the binding. The projection carries the record's expected remote version, so only the
     * local inventory decides the outcome. It is confirmed when the observed mappings equal the
     * stored mappings for this resource after normalization.
     */
    private fun confirmed(
        original: DavDeviceBinding,
        projection: DavDeviceCalendarProjection,
        inventory: DavDeviceCalendarInventory,
    ): Boolean {
        val record = original.operations.lastOrNull {
            it.state == DavDeviceOperationState.CONFIRMED &&
                matches(it, original, projection)
        } ?: return false
        val probe = record.copy(state = DavDeviceOperationState.DISPATCHING)
        val binding = original.copy(
            operations = original.operations.map { if (it.id == probe.id) probe else it },
        )
        val observed = projection.copy(remoteVersion = record.expectedRemoteVersion)
        val current = observeDavDeviceCalendarWrite(
            binding,
            probe,
            observed,
            inventory,
        ) ?: return false
        // A null result from observeDavDeviceCalendarWrite counts as unconfirmed above.
        return confirmedNormalized(current.mappings) ==
            confirmedNormalized(original.mappings.filter {
                it.resourceId == projection.resourceId
            })
    }

    /**
     * For example, blocked("unknown_outcome") yields the key
     * "device.calendar.seed.unknown_outcome".
     */
    private fun blocked(reason: String) =
        DavDeviceCalendarSeedResult.Blocked("device.calendar.seed.$reason")

    /**
     * Remote versions are reduced to their etag identity and sorted by entity key, so order and
     * version formatting do not affect equality; a null identity throws from checkNotNull.
     */
    private fun confirmedNormalized(mappings: List<DavDeviceMapping>) = mappings
        .map { it.copy(remoteVersion = checkNotNull(calendarMailEtagIdentity(it.remoteVersion))) }
        .sortedBy { it.entityKey }

    companion object {
        /**
         * Kept in the companion object so seeds of different instances and bindings never overlap.
         */
        private val copyLock = Mutex()
    }
}
