/*
 * Plans and applies the reconnection of a binding's device contacts to a target book, with a
 * repository stage between planning and completion. review classifies each record row against the
 * device inventory and the stored transaction snapshots, and gives each row a suspended
 * per-contact operation built by pending. It packs those rows, with digests of the local records,
 * device catalog and remote listing, into a suspended POLICY operation. connect re-reads all three
 * sources and refuses the plan if any of them moved; it then appends the operation with the
 * binding DETACHED and suspended, stages the plan and finishes through completeStaged. resume
 * repeats only that last step, and cancel restores the previous phase while no stage exists.
 */
package de.teltedex.caldavmail.domain



/**
 * inventory defaults to readDavDeviceContacts. review and connect each call it once, so connect
 * checks the device against the same kind of snapshot the plan was built from.
 */
class DavDeviceContactReconnect(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val repository: AddressBookRepository,
    private val gateway: AddressBookGateway,
    private val inventory: suspend (DavDeviceBinding) -> DavDeviceContactInventory = {
        readDavDeviceContacts(it)
    },
    private val projection: suspend (DavDeviceBinding, Long) -> DavDeviceContactProjection =
        ::projectDavDeviceContact
) {
    // review, connect, resume and cancel run inside this bridge's contentBarrier. completeStaged
    // has no barrier of its own and is only called from within one.
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    suspend fun review(id: String, targetBookId: String, direction: DavDeviceDirection): DavDeviceContactReconnectPlan? = bridge.contentBarrier {
        val binding = requireNotNull(bindings.get(id))
        require(binding.contactOwnedSetup() == null)
        // A binding with a contact-owned setup, any pending operation, or the staged or suspended
        // flag cannot be reviewed.
        require(binding.operations.none { it.isPending } && !binding.staged && !binding.suspended)
        val target = repository.davDeviceContactReconnectTarget(binding.source, targetBookId)
        val records = repository.davDeviceContactReconnectRecords(binding, target)
        val contacts = inventory(binding)
        // With no target source the remote digest is left as an empty string, while connect
        // requires a source.
        val remote = target.source?.let { source ->
            davDeviceContactRemoteDigest(readDavDeviceContactSourceInventory(gateway, source))
        } ?: ""
        val rows = mutableListOf<DavDeviceContactConnectionRow>()
        val generation = binding.generation + 1L
        // The POLICY operation takes generation, and the per-row operations get consecutive
        // generations starting after the record count. For example, binding generation 4 with 3
        // rows gives the policy 5 and the rows 8, 9 and 10.
        var nextGeneration = generation + records.rows.size
        for (row in records.rows) {
            // A blank local aggregate id rejects the whole review with calendar.record_unknown.
            val entity = row.localAggregateId.takeUnless { it.isBlank() }
                ?: throw IllegalArgumentException("calendar.record_unknown")
            val current = contacts.current[entity]
            // When the device has no entry for the entity, classification sees nativePresent
            // false, an empty raw digest and zero groups.
            val decision = classifyDavDeviceContactReconnect(
                DavDeviceContactConnectionInput(
                    entityId = entity,
                    direction = direction,
                    mapping = row.mapping,
                    source = row.source,
                    localDeleted = row.localDeleted,
                    localRemote = row.localRemote,
                    currentNative = current?.value,
                    currentField = current?.field,
                    currentRawDigest = current?.rawDigest ?: "",
                    sourceDeleted = row.sourceDeleted,
                    nativePresent = current != null,
                    contactGroups = current?.groupCount ?: 0
                )
            )
            val snapshot = repository.getVCardTransactionRecord(
                target.target.scopeId,
                target.book.id,
                entity,
                decision.accepted
            )
            // The snapshot for the accepted side must exist and carry the record row's revision.
            // Otherwise review fails with IllegalArgumentException before any row is added.
            require(snapshot != null && snapshot.revision == row.revision)
            when (decision.kind) {
                DavDeviceOperationKind.PULL_DELETE -> {
                    // Unless the local side was accepted the local copy counts as deleted, and
                    // localRemote is its opposite. The source is always recorded as deleted here.
                    val localDeleted = decision.accepted != VCardTransactionAccepted.LOCAL
                    rows += DavDeviceContactConnectionRow(
                        candidate = decision,
                        mapping = row.mapping,
                        pending = pending(
                            binding,
                            target,
                            row.mapping,
                            snapshot.acceptedDocument,
                            null,
                            null,
                            true,
                            null,
                            nextGeneration++,
                            entity,
                            missingNative = DavDeviceContactMissingNative.DELETE
                        ),
                        localDeleted = localDeleted,
                        localRemote = !localDeleted,
                        sourceDeleted = true,
                        sourceRemote = false
                    )
                }

                DavDeviceOperationKind.PULL_UPSERT -> {
                    // This branch needs the device entry, and checkNotNull throws
                    // IllegalStateException without one. Its canonical native document and the
                    // row's stored candidate are passed to pending with missingNative RESTORE.
                    val nativeContact = checkNotNull(current)
                    val canonical = davDeviceContactNativeDocument(nativeContact).second
                    val localDeleted = decision.accepted != VCardTransactionAccepted.LOCAL
                    // The flags are independent. Accepted LOCAL gives localDeleted false and
                    // localRemote true, accepted REMOTE gives true and false, and any other value
                    // sets both true.
                    val localRemote = decision.accepted != VCardTransactionAccepted.REMOTE
                    rows += DavDeviceContactConnectionRow(
                        candidate = decision,
                        mapping = row.mapping,
                        pending = pending(
                            binding,
                            target,
                            row.mapping,
                            snapshot.acceptedDocument,
                            null,
                            canonical,
                            true,
                            row.candidate,
                            nextGeneration++,
                            entity,
                            previousHref = row.source.href,
                            missingNative = DavDeviceContactMissingNative.RESTORE
                        ),
                        localDeleted = localDeleted,
                        localRemote = localRemote,
                        sourceDeleted = false,
                        sourceRemote = false
                    )
                }

                DavDeviceOperationKind.PUSH_DELETE -> {
                    // sourceRemote stays true unless the remote side was accepted. The local side
                    // is always marked both deleted and remote.
                    val sourceRemote = decision.accepted != VCardTransactionAccepted.REMOTE
                    rows += DavDeviceContactConnectionRow(
                        candidate = decision,
                        mapping = row.mapping,
                        pending = pending(
                            binding,
                            target,
                            row.mapping,
                            snapshot.acceptedDocument,
                            null,
                            null,
                            false,
                            null,
                            nextGeneration++,
                            entity
                        ),
                        localDeleted = true,
                        localRemote = true,
                        sourceDeleted = false,
                        sourceRemote = sourceRemote
                    )
                }

                DavDeviceOperationKind.PUSH_UPSERT -> {
                    // The device entry is optional here, and nativeDocument is null when the
                    // device has no entry for the entity.
                    val nativeDocument = current?.let { davDeviceContactNativeDocument(it).second }
                    val localDeleted = decision.accepted != VCardTransactionAccepted.LOCAL
                    val localRemote = decision.accepted != VCardTransactionAccepted.REMOTE
                    rows += DavDeviceContactConnectionRow(
                        candidate = decision,
                        mapping = row.mapping,
                        pending = pending(
                            binding,
                            target,
                            row.mapping,
                            snapshot.acceptedDocument,
                            nativeDocument,
                            current,
                            false,
                            null,
                            nextGeneration++,
                            entity
                        ),
                        localDeleted = localDeleted,
                        localRemote = localRemote,
                        sourceDeleted = false,
                        sourceRemote = false
                    )
                }

                else -> {
                    val sourceRemote: Boolean
                    val sourceDeleted: Boolean
                    val nativeRemote: Boolean
                    val nativeDeleted: Boolean
                    val identity: String
                    // Any checkpoint other than an existing source or a converged deletion rejects
                    // the review with contacts.source_conflict_changed.
                    when (row.source) {
                        is DavDeviceContactSourceCheckpoint.ExistingSource -> {
                            val exact = row.source.digest == row.mapping.sourceDigest
                            // exact means the source digest still equals the mapping's. If it
                            // matches, only nativeRemote is true. If it differs and the row has no
                            // candidate, the contact counts as missing, and nativeDeleted,
                            // sourceDeleted and sourceRemote are true. If it differs and a
                            // candidate exists, all four are false.
                            val missing = !exact && row.candidate == null
                            nativeRemote = exact
                            nativeDeleted = missing
                            sourceDeleted = missing
                            sourceRemote = missing
                            identity = row.source.value.uid
                        }

                        // A converged deletion uses the mapping's uid as identity and marks the
                        // source deleted and remote, while both native flags stay false.
                        DavDeviceContactSourceCheckpoint.ConvergedDeleted -> {
                            nativeRemote = false
                            nativeDeleted = false
                            identity = row.mapping.uid
                            sourceDeleted = true
                            sourceRemote = true
                        }

                        else -> throw IllegalArgumentException("contacts.source_conflict_changed")
                    }
                    // This path also requires a device entry, and its canonical document feeds
                    // both native digests of the candidate.
                    val canonical = davDeviceContactNativeDocument(checkNotNull(current)).second
                    // The candidate takes the existing source's current digest when there is one,
                    // else the mapping's digest, and is always marked as not identity-verified.
                    val item = DavDeviceContactCandidate(
                        mapping = row.mapping,
                        nativeDigest = davDeviceContactToken(davDeviceContactNativeEntryDigest(canonical)),
                        nativeRemoteDigest = davDeviceContactToken(
                            davDeviceContactRemoteDigest(canonical)
                        ),
                        sourceDigest = (row.source as? DavDeviceContactSourceCheckpoint.ExistingSource)?.digest
                            ?: row.mapping.sourceDigest,
                        nativeDeleted = nativeDeleted,
                        sourceDeleted = sourceDeleted,
                        nativeRemote = nativeRemote,
                        sourceRemote = sourceRemote,
                        sourceIdentityVerified = false,
                        direction = direction,
                        entityId = entity
                    )
                    // The new candidate is passed only when the row already had one or the source
                    // is deleted. identity becomes previousHref, which pending consults only when
                    // neither a mapping resourceId nor a source href is available.
                    rows += DavDeviceContactConnectionRow(
                        candidate = decision,
                        mapping = row.mapping,
                        pending = pending(
                            binding,
                            target,
                            row.mapping,
                            snapshot.acceptedDocument,
                            canonical,
                            current,
                            false,
                            item.takeUnless { row.candidate == null && !sourceDeleted },
                            nextGeneration++,
                            entity,
                            previousHref = identity
                        ),
                        sourceDeleted = sourceDeleted,
                        sourceRemote = sourceRemote
                    )
                }
            }
        }
        // The payload drops previousDirection for a FAILED binding, so cancel returns such a
        // binding to DETACHED. The local base token hashes the binding id, content target and
        // direction.
        return@contentBarrier DavDeviceContactReconnectPlan(
            binding = binding,
            target = target,
            operation = DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = generation,
                kind = DavDeviceOperationKind.POLICY,
                origin = DavDeviceOperationOrigin.USER_CHANGE,
                contentTarget = target.target.contentTarget,
                payloadReference = DavDeviceContactConnection(
                    direction = direction,
                    previousDirection = binding.direction.takeUnless { binding.phase == DavDevicePhase.FAILED },
                    target = target.reference,
                    localRevision = records.digest,
                    nativeRevision = davDeviceContactCatalogDigest(contacts.current.values.map { it.value }),
                    remoteRevision = remote,
                    rows = rows,
                    extra = emptyList()
                ).encode(),
                localBaseToken = digestString(binding.id, target.target.contentTarget, direction),
                remoteBaseToken = target.source?.let {
                    // With a source the remote token hashes its revision and collection id;
                    // without one it hashes the book id and content target.
                    digestString(it.revision, it.collection.collectionId)
                } ?: digestString(target.book.id, target.target.contentTarget),
                state = DavDeviceOperationState.SUSPENDED
            )
        )
    }

    /**
     * Builds the suspended operation for one contact row. With [hasSaved] the row is pushed
     * towards the source, otherwise it is pulled into the device.
     */
    private fun pending(
        binding: DavDeviceBinding,
        setup: DavDeviceContactSetup,
        mapping: DavDeviceMapping?,
        original: VCardDocument,
        source: CardDavContact?,
        saved: VCardDocument?,
        hasSaved: Boolean,
        context: DavDeviceContactPushContext?,
        generation: Long,
        entity: String,
        previousHref: String? = null,
        missingNative: DavDeviceContactMissingNative? = null
    ): DavDeviceOperation {
        // The href comes from the mapping's resourceId first, then the source href, then
        // previousHref. Failing those it is built from the binding's collection id without
        // trailing slashes plus the entity and .vcf, so collection "/books/a/" and entity "e1"
        // give "/books/a/e1.vcf".
        val href = mapping?.resourceId
            ?: if (source != null) {
                source.href
            } else {
                previousHref ?: "${binding.source.collectionId.trimEnd('/')}/$entity.vcf"
            }
        val kind: DavDeviceOperationKind
        val payload: String
        if (hasSaved) {
            // The kind depends on saved alone, and no saved document means PUSH_DELETE. The saved
            // uid falls back to "deleted", and the photo digest is taken from the source vCard or
            // else from the document passed as original.
            kind = if (saved == null) DavDeviceOperationKind.PUSH_DELETE else DavDeviceOperationKind.PUSH_UPSERT
            payload = DavDeviceContactPushReference(
                binding.source,
                setup.repositoryScope,
                setup.bookId,
                entity,
                setup.username,
                source?.vcard?.let { importedVCardUid(it) } ?: "",
                saved?.raw?.let { importedVCardUid(it) } ?: "deleted",
                context,
                null,
                true,
                davDeviceContactSourcePhotoDigest(source?.let { VCardDocument(it.vcard) } ?: original),
                mapping?.let { davDeviceContactMappingDigest(it) } ?: "",
                source == null,
                true,
                href,
                missingNative
            ).encode()
        } else {
            // The kind depends on source alone, and no source means PULL_DELETE. One flag is set
            // when a context is given, the source is missing or missingNative is set. The
            // mapping's own sourceDeleted state is carried along.
            kind = if (source == null) DavDeviceOperationKind.PULL_DELETE else DavDeviceOperationKind.PULL_UPSERT
            payload = DavDeviceContactPullReference(
                binding.source,
                setup.repositoryScope,
                setup.bookId,
                setup.username,
                entity,
                href,
                source?.etag ?: "",
                source?.vcard?.let { importedVCardUid(it) } ?: "deleted",
                mapping?.let { davDeviceContactMappingDigest(it) } ?: "",
                importedVCardUid(original.raw),
                context,
                davDeviceContactSourcePhotoDigest(original),
                null,
                context != null || source == null || missingNative != null,
                false,
                mapping?.let { DavDeviceContactSourceCheckpoint.fromMapping(it).sourceDeleted } ?: false,
                context == null && source == null,
                false,
                context == null && source == null,
                false,
                missingNative
            ).encode()
        }
        // Every operation gets a fresh id, the USER_CHANGE origin and the SUSPENDED state. The
        // source etag and the context candidate's native revision are passed alongside, each
        // falling back to an empty string.
        return DavDeviceOperation(
            newCalendarRecordId(),
            generation,
            kind,
            DavDeviceOperationOrigin.USER_CHANGE,
            entity,
            payload,
            source?.etag ?: "",
            context?.candidate?.nativeRevision ?: "",
            DavDeviceOperationState.SUSPENDED
        )
    }

    // The plan is applied only if the binding is unchanged and the record digest, device revision
    // and remote digest all equal the ones stored in the payload. A moved device or remote side
    // fails with contacts.source_conflict_changed.
    suspend fun connect(plan: DavDeviceContactReconnectPlan): DavDeviceBinding? = bridge.contentBarrier {
        val current = requireNotNull(bindings.get(plan.binding.id))
        require(current == plan.binding)
        val payload = DavDeviceContactConnection.decode(plan.operation.payloadReference)
        val target = plan.target
        val records = repository.davDeviceContactReconnectRecords(current, target)
        require(records.digest == payload.localRevision)
        val contacts = inventory(current)
        require(
            contacts.revision == payload.nativeRevision &&
                davDeviceContactRemoteDigest(
                    readDavDeviceContactSourceInventory(
                        gateway,
                        requireNotNull(plan.target.source)
                    )
                ) == payload.remoteRevision
        ) { "contacts.source_conflict_changed" }
        // The binding takes the plan's generation and is parked DETACHED and suspended with the
        // operation appended, before anything is staged.
        val requested = current.copy(
            phase = DavDevicePhase.DETACHED,
            generation = plan.operation.generation,
            revision = current.revision + 1L,
            operations = current.operations + plan.operation,
            suspended = true
        )
        require(davDeviceContactConnectionTransition(current, requested))
        // No other binding on this device may own a contact source with the target's repository
        // scope and book id.
        require(
            bindings.list(deviceKey).filter { it.id != current.id }.none {
                it.ownsContactSource() &&
                    it.contactOwnedSetup()?.let { setup ->
                        setup.repositoryScope == payload.target.repositoryScope &&
                            setup.bookId == payload.target.bookId
                    } == true
            }
        )
        // The binding returned by replace is the one staged and completed. resume later runs
        // completeStaged on the stored binding.
        val prepared = bindings.replace(current, requested)
        repository.stageDavDeviceContactReconnect(prepared, plan)
        completeStaged(prepared)
    }

    suspend fun resume(id: String): DavDeviceBinding? = bridge.contentBarrier {
        completeStaged(requireNotNull(bindings.get(id)))
    }

    suspend fun cancel(id: String): DavDeviceBinding? = bridge.contentBarrier {
        val binding = requireNotNull(bindings.get(id))
        val operation = requireNotNull(binding.pendingContactConnection())
        // cancel is refused while the repository holds a stage for this operation, and such a
        // reconnect is left to resume.
        if (repository.hasDavDeviceContactReconnectStage(operation.id)) {
            throw IllegalArgumentException("contacts.device_bridge_pending")
        }
        val historical = DavDeviceContactConnection.decode(operation.payloadReference)
        // A non-null previousDirection means the binding was active, so it returns ACTIVE and
        // unsuspended. Otherwise it goes back to DETACHED and stays suspended. Direction,
        // generation and mappings are unchanged.
        val active = historical.previousDirection != null
        bindings.replace(
            binding,
            binding.copy(
                phase = if (active) DavDevicePhase.ACTIVE else DavDevicePhase.DETACHED,
                revision = binding.revision + 1L,
                operations = binding.operations.map {
                    if (it.id == operation.id) {
                        it.copy(
                            state = DavDeviceOperationState.SUSPENDED
                        )
                    } else {
                        it
                    }
                },
                suspended = !active
            )
        )
    }

    private suspend fun completeStaged(binding: DavDeviceBinding): DavDeviceBinding {
        val operation = requireNotNull(binding.pendingContactConnection())
        val payload = DavDeviceContactConnection.decode(operation.payloadReference)
        // The repository stage check runs before the binding is rebuilt. The binding then becomes
        // ACTIVE with the payload's direction, native revision and mappings, the connection
        // operation is CONFIRMED, and each row's pending operation is appended after it.
        repository.requireDavDeviceContactReconnectStage(binding)
        val completed = binding.copy(
            phase = DavDevicePhase.ACTIVE,
            direction = payload.direction,
            revision = binding.revision + 1L,
            nativeRevision = payload.nativeRevision,
            mappings = payload.rows.map(DavDeviceContactConnectionRow::mapping),
            operations = binding.operations.map {
                if (it.id == operation.id) {
                    it.copy(
                        state = DavDeviceOperationState.CONFIRMED
                    )
                } else {
                    it
                }
            } + payload.rows.mapNotNull(DavDeviceContactConnectionRow::pending) +
                payload.extra,
            suspended = false
        )
        require(davDeviceContactConnectionTransition(binding, completed))
        return bindings.replace(binding, completed)
    }
}

// Reads the complete source book; the snapshot must be full, free of duplicate hrefs and consistent with its removals.
suspend fun readDavDeviceContactSourceInventory(
    gateway: AddressBookGateway,
    source: AddressBookSource,
): List<CardDavContact> {
    val snapshot = gateway.changes(source, token = null)
    require(
        snapshot.full &&
            snapshot.cards.size == snapshot.cards.distinctBy(CardDavContact::href).size &&
            snapshot.removed.none { href -> snapshot.cards.any { it.href == href } },
    )
    // Every card also needs a non-blank href and etag and a vCard that passes validate, so the
    // digests built from this list see no blank keys.
    snapshot.cards.forEach { contact ->
        require(contact.href.isNotBlank() && contact.etag.isNotBlank())
        VCardDocument(contact.vcard).validate()
    }
    return snapshot.cards
}

/**
 * Cards are grouped by the uid parsed from their vCard, and cards sharing a uid share one list in
 * input order.
 */
fun davDeviceContactSourcesByUid(
    cards: List<CardDavContact>,
): Map<String, List<CardDavContact>> =
    cards.groupBy { source -> VCardDocument(source.vcard).uid }

/**
 * Cards are sorted by href first, so the digest does not depend on listing order. Each card
 * contributes its href, etag and vCard uid, so a content change that keeps the etag and uid leaves
 * the digest unchanged.
 */
fun davDeviceContactRemoteDigest(
    cards: List<CardDavContact>,
): String = calendarOriginalDigest(
    CollectionFields.encode(
        *cards.sortedBy(CardDavContact::href)
            .map { source ->
                CollectionFields.encode(source.href, source.etag, importedVCardUid(source.vcard))
            }
            .toTypedArray(),
    ).encodeToByteArray(),
)
