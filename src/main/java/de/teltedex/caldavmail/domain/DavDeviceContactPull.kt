/*
 * Validates contact pull operations of an address-book device binding against their decoded
 * payload references, contact mappings and parent operations. davDeviceContactPull is the core
 * check: it throws on the first failed rule and returns the decoded reference.
 * davDeviceContactPullCanStart wraps that check, adds gating on phase, seed state and direction,
 * and turns any exception into false. davDeviceContactSourceCreateHandoff checks that a binding
 * transition confirms one dispatching parent and appends one prepared pull. The last two helpers
 * decide whether the source photo is kept and whether two disabled contact.card records carry the
 * same book and raw data.
 */
package de.teltedex.caldavmail.domain

/**
 * Reads the first decoded payload field as a version tag and accepts only the six pull tags; a
 * decoding failure yields false instead of throwing.
 */
fun isContactPull(operation: DavDeviceOperation): Boolean = runCatching {
    CollectionFields.decode(contactOperationPayload(operation.payloadReference)).firstOrNull() in setOf(
        "dav-contact-pull-v1",
        "dav-contact-pull-v2",
        "dav-contact-pull-v3",
        "dav-contact-pull-v4",
        "dav-contact-pull-v5",
        "dav-contact-pull-v6",
    )
}.getOrDefault(false)

/**
 * Checks run down one of three paths, chosen in this order: missing native contact, recovery, then
 * ordinary pull. Every path returns the decoded reference so callers can reuse it.
 */
fun davDeviceContactPull(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): DavDeviceContactPullReference {
    require(binding.source.kind == DavDeviceKind.ADDRESS_BOOK)
    val setup = requireNotNull(binding.contactSetup())
    val reference = DavDeviceContactPullReference.decode(operation.payloadReference)
    require(
        reference.source == binding.source &&
                reference.repositoryScope == setup.repositoryScope &&
                reference.bookId == setup.bookId &&
                reference.username == setup.username &&
                reference.contactId == operation.entityKey,
    )
    require(
        operation.kind == if (reference.targetDigest == "deleted") {
            DavDeviceOperationKind.PULL_DELETE
        } else {
            DavDeviceOperationKind.PULL_UPSERT
        },
    )
    require(
        operation.origin == DavDeviceOperationOrigin.INITIAL_SEED ||
                operation.origin == DavDeviceOperationOrigin.USER_CHANGE,
    )
    require(operation.expectedRemoteVersion == reference.remoteVersion)
    // With no prior native state, the expected provider version must be the empty string.
    require(operation.expectedProviderVersion == reference.before?.candidate?.nativeRevision.orEmpty())
    // A pull created as the follow-up of a source-only push must match its confirmed parent.
    if (reference.sourceCreateOperationId.isNotEmpty()) {
        // single throws if the parent id is absent or appears more than once.
        val parent = binding.operations.single { it.id == reference.sourceCreateOperationId }
        val source = DavDeviceContactPushReference.decode(parent.payloadReference)
        // A PUSH_DELETE parent, or a proposed card digest of "deleted", is accepted only when this
        // pull carries missingNative.
        require(
            parent.state == DavDeviceOperationState.CONFIRMED &&
                    (parent.kind == DavDeviceOperationKind.PUSH_UPSERT ||
                            (reference.missingNative != null && parent.kind == DavDeviceOperationKind.PUSH_DELETE)) &&
                    parent.origin == DavDeviceOperationOrigin.USER_CHANGE &&
                    parent.entityKey == operation.entityKey &&
                    source.sourceOnly && (source.proposedCardDigest != "deleted" ||
                    reference.missingNative != null) &&
                    source.source == reference.source &&
                    source.repositoryScope == reference.repositoryScope &&
                    source.bookId == reference.bookId &&
                    source.username == reference.username &&
                    source.contactId == reference.contactId,
        )
        // The missing-native marker must equal the parent's; when present, the parent's review
        // mapping digest must equal previousMappingDigest.
        require(
            reference.missingNative == source.missingNative &&
                    (reference.missingNative == null || source.reviewMappingDigest == reference.previousMappingDigest),
        )
    }
    // singleOrNull returns null both when no mapping exists and when several share the key, so
    // duplicates are treated as absence.
    val mapping = binding.mappings.singleOrNull { it.entityKey == reference.contactId }
    // Missing native contact: the mapping must exist, its digest must match, and providerId must
    // be the raw id as decimal text, so rawId 42 needs providerId "42".
    if (reference.missingNative != null) {
        requireNotNull(mapping)
        require(
            reference.previousMappingDigest == davDeviceContactMappingDigest(mapping) &&
                    mapping.providerId == reference.missingNative.rawId.toString(),
        )
        require(
            reference.before == null &&
                    reference.previousSourceDeleted ==
                    DavDeviceContactSourceCheckpoint.fromMapping(mapping).sourceDeleted,
        )
        // Without recovery, a missing-native pull is valid only as the follow-up of a
        // source-create parent checked above.
        if (reference.recovery) {
            davDeviceContactReplacementParent(binding, operation)
        } else {
            require(reference.sourceCreateOperationId.isNotEmpty())
        }
        return reference
    }
    if (reference.recovery) {
        val parent = davDeviceContactReplacementParent(binding, operation)
        // With no mapping, previousMappingDigest must be empty and previousSourceDeleted false.
        require(
            reference.previousMappingDigest == mapping?.let(::davDeviceContactMappingDigest).orEmpty() &&
                    reference.previousSourceDeleted ==
                    (mapping?.let { DavDeviceContactSourceCheckpoint.fromMapping(it).sourceDeleted } == true),
        )
        // toLong throws on a non-numeric providerId. If before is null, its raw id reads as null,
        // so rawId must also be null.
        val rawId = mapping?.providerId?.toLong() ?: davDeviceContactParentRawId(parent)
        require(reference.before?.candidate?.rawId == rawId)
        // A local discard passes only when there is neither a mapping nor any raw id.
        if (reference.localDiscard) require(mapping == null && rawId == null)
        return reference
    }
    // Ordinary pulls must not carry a contact replacement.
    require(operation.contactReplacement() == null)
    // A pull with no prior native state is only for an unmapped contact. Otherwise the mapping
    // checkpoint must match source, href and deletion flag, plus card digest unless the source was
    // deleted.
    if (reference.before == null) {
        require(mapping == null)
    } else {
        requireNotNull(mapping)
        require(davDeviceContactMappingDigest(mapping) == reference.previousMappingDigest)
        val base = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
        require(
            base.source == reference.source &&
                    base.href == reference.href &&
                    base.sourceDeleted == reference.previousSourceDeleted &&
                    (reference.previousSourceDeleted ||
                            base.sourceDigest == reference.previousCardDigest) &&
                    (if (reference.reviewedNative || reference.agreedDeletion) {
                        // Reviewed or agreed-deletion pulls pin only the raw id; other pulls need
                        // the whole native snapshot to be equal.
                        base.native.candidate.rawId == reference.before.candidate.rawId
                    } else {
                        base.native == reference.before
                    }),
        )
    }
    return reference
}

fun davDeviceContactPullCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    davDeviceContactPull(binding, operation)
    // Seed pulls start only while seeding and before the seed completes, and must be upserts
    // unless they are recovery pulls.
    if (operation.origin == DavDeviceOperationOrigin.INITIAL_SEED) {
        binding.phase == DavDevicePhase.SEEDING && !binding.initialSeedComplete &&
                (operation.kind == DavDeviceOperationKind.PULL_UPSERT ||
                        DavDeviceContactPullReference.decode(operation.payloadReference).recovery)
    } else {
        // User-change pulls need the active phase after seeding. In DEVICE_TO_DAV direction, only
        // source-create follow-ups, reviewed native pulls and agreed deletions may start.
        binding.phase == DavDevicePhase.ACTIVE && binding.initialSeedComplete &&
                (binding.direction != DavDeviceDirection.DEVICE_TO_DAV ||
                        DavDeviceContactPullReference.decode(operation.payloadReference).let {
                            it.sourceCreateOperationId.isNotEmpty() || it.reviewedNative || it.agreedDeletion
                        })
    }
}.getOrDefault(false)

fun davDeviceContactSourceCreateHandoff(
    expected: DavDeviceBinding,
    next: DavDeviceBinding,
): Boolean = runCatching {
    if (expected.source.kind != DavDeviceKind.ADDRESS_BOOK) return@runCatching false
    // single requires exactly one operation id that is new in next.
    val added = next.operations.filterNot { current ->
        expected.operations.any { it.id == current.id }
    }.single()
    val reference = DavDeviceContactPullReference.decode(added.payloadReference)
    val parent = expected.operations.single { it.id == reference.sourceCreateOperationId }
    require(parent.state == DavDeviceOperationState.DISPATCHING &&
            added.state == DavDeviceOperationState.PREPARED)
    // The added pull must share the binding generation and be dispatchable in next.
    require(added.generation == expected.generation && added.canDispatch(next))
    // List equality compares positions, so the parent must keep its place and the pull must be
    // appended last.
    next == expected.copy(
        revision = expected.revision + 1,
        operations = expected.operations.map { operation ->
            if (operation.id == parent.id) operation.copy(state = DavDeviceOperationState.CONFIRMED)
            else operation
        } + added,
    )
}.getOrDefault(false)

fun davDeviceContactPullKeepsPhoto(
    binding: DavDeviceBinding,
    reference: DavDeviceContactPullReference,
    original: VCardDocument,
): Boolean {
    // With no prior native state, or a deleted native contact, the photo is not kept.
    val before = reference.before ?: return false
    if (reference.recovery && reference.previousMappingDigest.isEmpty()) {
        // Recovery with no previous mapping compares only against the native candidate's photo.
        return davDeviceContactSourcePhotoDigest(original) == before.candidate.photoDigest
    }
    if (before.deleted) return false
    val digest = davDeviceContactSourcePhotoDigest(original)
    // Without review, the source photo must be unchanged since the previous pull.
    if (!reference.reviewedNative) return digest == reference.previousPhotoDigest
    if (digest == before.candidate.photoDigest) return true
    // single throws if the mapping is absent or duplicated; this function does not catch that.
    val old = DavDeviceContactSourceCheckpoint.fromMapping(
        binding.mappings.single { it.entityKey == reference.contactId },
    )
    // The photo is kept if the source photo is unchanged and the native photo equals the one
    // recorded in the old mapping.
    return digest == reference.previousPhotoDigest &&
            before.candidate.photoDigest == old.native.candidate.photoDigest
}

fun sameDavDeviceContactPullData(
    old: CollectionRecord,
    next: CollectionRecord,
): Boolean = runCatching {
    // Both records must be the same disabled contact.card. Each payload is either a pull draft
    // whose target digest is "deleted" or a three-field card-v1 record.
    require(old.type == "contact.card" && next.type == old.type &&
            old.id == next.id && !old.enabled && !next.enabled)
    val before = DavDeviceContactPullDraft.decodeOrNull(old.payload)
    val after = DavDeviceContactPullDraft.decodeOrNull(next.payload)
    require(before != null || after != null)
    require(before == null || before.targetDigest == "deleted")
    require(after == null || after.targetDigest == "deleted")
    val oldFields = CollectionFields.decode(old.payload)
    val nextFields = CollectionFields.decode(next.payload)
    require(before != null || (oldFields.size == 3 && oldFields[0] == "card-v1"))
    require(after != null || (nextFields.size == 3 && nextFields[0] == "card-v1"))
    // Book and raw come from the draft when one decodes, otherwise from fields 1 and 2.
    val (oldBook, oldRaw) = before?.let { it.bookId to it.raw } ?: (oldFields[1] to oldFields[2])
    val (nextBook, nextRaw) = after?.let { it.bookId to it.raw } ?: (nextFields[1] to nextFields[2])
    // A draft against a plain card compares only book and raw; two drafts must also be fully
    // equal.
    oldBook == nextBook && oldRaw == nextRaw &&
            (before == null || after == null || before == after)
}.getOrDefault(false)
