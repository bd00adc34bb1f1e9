/*
 * Decides whether an administration pull operation on an address-book binding is a valid
 * acknowledgement of a contact change. `davDeviceContactAck` decodes the payload from the
 * operation, finds its mapping and checkpoint, and checks that binding, checkpoint, payload and
 * operation agree. TRACK mode needs no push parent, while ECHO and RETAIN_LATER need a confirmed
 * push parent. `davDeviceContactAckCanStart` reduces all of this to a boolean. The remaining
 * helpers compare vCards field by field and by photo digest.
 */
package de.teltedex.caldavmail.domain

/**
 * Copies `other`'s `nativeRevision` into this candidate before comparing, so two candidates that
 * differ only in revision count as the same data.
 */
fun DavDeviceContactCandidate.sameData(other: DavDeviceContactCandidate): Boolean =
    copy(nativeRevision = other.nativeRevision) == other

/**
 * The payload stores this digest, and `davDeviceContactAck` recomputes it. Any change to the
 * mapping's encoded form after the payload was built makes the acknowledgement fail.
 */
fun davDeviceContactMappingDigest(mapping: DavDeviceMapping): String =
    calendarOriginalDigest(mapping.encode().encodeToByteArray())

fun davDeviceContactAck(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Pair<DavDeviceContactAckPayload, DavDeviceContactSourceCheckpoint> {
    require(
        binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            binding.contactSetup() != null,
    )
    require(
        operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            operation.kind in setOf(
                DavDeviceOperationKind.PULL_UPSERT,
                DavDeviceOperationKind.PULL_DELETE,
            ),
    )
    val payload = DavDeviceContactAckPayload.decode(operation.payloadReference)
    // `single` throws if the binding has no mapping, or more than one, for this entity key.
    val mapping = binding.mappings.single { it.entityKey == operation.entityKey }
    require(davDeviceContactMappingDigest(mapping) == payload.mappingDigest)
    val checkpoint = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
    val setup = requireNotNull(binding.contactSetup())
    require(
        checkpoint.source == binding.source &&
            checkpoint.repositoryScope == setup.repositoryScope &&
            checkpoint.bookId == setup.bookId &&
            checkpoint.username == setup.username &&
            checkpoint.operationId == payload.parentId,
    )
    // The prior context must belong to this binding and the same raw contact. Its revision must be
    // the one the operation expects from the provider, and the remote version must match the
    // checkpoint.
    require(
        payload.before.candidate.bindingId == binding.id &&
            payload.before.candidate.rawId == checkpoint.native.candidate.rawId &&
            payload.before.candidate.nativeRevision == operation.expectedProviderVersion &&
            operation.expectedRemoteVersion == checkpoint.remoteVersion,
    )
    // A `PULL_DELETE` is accepted only when the checkpoint records the source as deleted. Any
    // other pull kind needs a source that is not deleted.
    require((operation.kind == DavDeviceOperationKind.PULL_DELETE) == checkpoint.sourceDeleted)
    // TRACK needs a live contact whose data is unchanged apart from revision. Its `parentId` must
    // not name any push operation on the binding.
    if (payload.mode == DavDeviceContactAckMode.TRACK) {
        require(
            !checkpoint.sourceDeleted &&
                !payload.before.deleted &&
                payload.before.candidate.sameData(checkpoint.native.candidate),
        )
        require(
            binding.operations.none {
                it.id == payload.parentId &&
                    it.kind in setOf(
                        DavDeviceOperationKind.PUSH_UPSERT,
                        DavDeviceOperationKind.PUSH_DELETE,
                    )
            },
        )
    } else {
        // Otherwise exactly one operation with the parent id must exist. It must be a confirmed
        // push of the same generation and entity.
        val parent = binding.operations.single { it.id == payload.parentId }
        require(
            parent.state == DavDeviceOperationState.CONFIRMED &&
                parent.generation == operation.generation &&
                parent.entityKey == operation.entityKey &&
                parent.kind in setOf(
                    DavDeviceOperationKind.PUSH_UPSERT,
                    DavDeviceOperationKind.PUSH_DELETE,
                ),
        )
        val reference = DavDeviceContactPushReference.decode(parent.payloadReference)
        require(
            reference.source == checkpoint.source &&
                reference.repositoryScope == checkpoint.repositoryScope &&
                reference.bookId == checkpoint.bookId &&
                reference.username == checkpoint.username &&
                reference.contactId == checkpoint.contactId &&
                reference.nativeContext == checkpoint.native,
        )
        // The parent must have expected the checkpoint's native revision, and it must be a
        // `PUSH_DELETE` exactly when the source is deleted.
        require(
            parent.expectedProviderVersion == checkpoint.native.candidate.nativeRevision &&
                (parent.kind == DavDeviceOperationKind.PUSH_DELETE) == checkpoint.sourceDeleted,
        )
        // TRACK returns in the branch above, so only ECHO and RETAIN_LATER reach this `when`.
        when (payload.mode) {
            DavDeviceContactAckMode.ECHO ->
                require(payload.before == checkpoint.native)
            DavDeviceContactAckMode.RETAIN_LATER -> require(
                !reference.sourceEditor &&
                    !checkpoint.sourceDeleted &&
                    payload.before != checkpoint.native,
            )
            else -> error("unreachable")
        }
    }
    return payload to checkpoint
}

/**
 * Any failed `require`, or a failed `single` or decode inside `davDeviceContactAck`, is caught by
 * `runCatching` and gives `false`.
 */
fun davDeviceContactAckCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = binding.phase == DavDevicePhase.ACTIVE &&
    binding.initialSeedComplete &&
    operation.generation == binding.generation &&
    runCatching { davDeviceContactAck(binding, operation) }.isSuccess

fun davDeviceContactSourceEchoSafe(
    proposal: VCardDocument,
    observed: VCardDocument,
    created: Boolean = false,
): Boolean {
    // For a newly created contact, the proposal takes the observed UID first. A UID assigned on
    // creation then does not count as a difference.
    val safeProposal = if (created) proposal.withUid(observed.uid) else proposal
    return davDeviceContactSourceEchoSafeProtected(safeProposal) ==
        davDeviceContactSourceEchoSafeProtected(observed) &&
        davDeviceContactSourcePhotoDigest(proposal) ==
        davDeviceContactSourcePhotoDigest(observed)
}

fun davDeviceContactAckKeepsPhoto(
    binding: DavDeviceBinding,
    payload: DavDeviceContactAckPayload,
    source: VCardDocument,
): Boolean {
    // A deleted prior state keeps no photo. A source photo whose digest matches the prior
    // candidate's is kept in every mode. Past that point, only ECHO consults the parent push
    // reference.
    if (payload.before.deleted) return false
    val digest = davDeviceContactSourcePhotoDigest(source)
    if (digest == payload.before.candidate.photoDigest) return true
    if (payload.mode != DavDeviceContactAckMode.ECHO) return false
    val reference = DavDeviceContactPushReference.decode(
        binding.operations.single { it.id == payload.parentId }.payloadReference,
    )
    return if (reference.sourceEditor) {
        reference.previousSourcePhotoDigest == digest
    } else {
        reference.nativeDerivationPhotoDigest != null &&
            reference.nativeDerivationPhotoDigest == digest
    }
}

fun davDeviceContactAckTextMatches(
    source: VCardDocument,
    native: VCardDocument,
    postals: List<de.teltedex.caldavmail.domain.DavDeviceContactPostal> = emptyList(),
): Boolean {
    // `requireNotNull` throws when the source projection yields no linked device fields.
    val expected = requireNotNull(davDeviceContactTextProjection(source).linkedDeviceFields())
    return expected.matchesLinkedDeviceReadback(native.linkedDeviceFields()) &&
        davDeviceContactPostalLabelsMatch(source, native, postals)
}

// Sorted property lines, ignoring display name, revision, product id and photo.
private fun davDeviceContactSourceEchoSafeProtected(card: VCardDocument): List<String> =
    card.properties
        .filterNot {
            // These four properties are dropped before comparison. Photos are compared separately
            // by digest in `davDeviceContactSourceEchoSafe`.
            it.name in setOf(
                "FN",
                "REV",
                "PRODID",
                "PHOTO",
            )
        }
        .map { CollectionFields.encode(*arrayOf(it.name, it.header, it.value)) }
        .sorted()
