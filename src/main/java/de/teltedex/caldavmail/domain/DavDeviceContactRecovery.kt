/*
 * Contact-operation recovery for address-book bindings: marking a dispatching operation
 * NOT_APPLIED, recognizing replacement operations that supersede a suspended parent, and checking
 * that a proposed change from one binding to the next has exactly one allowed shape. A replacement
 * is tied to its parent by a digest of the parent's encoded form with the state it had before
 * suspension. The transition and start checks chain `require` calls inside `runCatching`, so any
 * failed rule, decode error or number-parse error yields false instead of throwing. The shared
 * state is the binding's operations list, mappings and revision counter.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs under NonCancellable so a cancelled caller cannot abandon the state change halfway. It
 * returns quietly when the binding or operation no longer exists or has already left DISPATCHING.
 */
internal suspend fun recordDavDeviceContactNotApplied(
    bindings: EncryptedDavDeviceBindings,
    bindingId: String,
    operation: DavDeviceOperation,
) = withContext(NonCancellable) {
    while (true) {
        // Reloaded on every pass so a retry after a conflict works from the latest stored binding.
        val binding = bindings.get(bindingId) ?: return@withContext
        // A failed `require` here is not caught by the retry loop and propagates to the caller.
        require(binding.source.kind == DavDeviceKind.ADDRESS_BOOK)
        val current = binding.operations.singleOrNull { it.id == operation.id } ?: return@withContext
        // The caller's copy must match the stored operation in every field except state; otherwise
        // this throws.
        require(current.copy(state = operation.state) == operation)
        // Any state other than DISPATCHING means the operation was already settled elsewhere, so
        // nothing is written.
        if (current.state != DavDeviceOperationState.DISPATCHING) return@withContext
        try {
            // Passes the loaded binding as the expected current value and bumps the revision by
            // one. A conflict throws DavDeviceBindingChanged, which restarts the loop.
            bindings.replace(
                binding,
                binding.copy(
                    revision = binding.revision + 1,
                    operations = binding.operations.map { entry ->
                        if (entry.id == operation.id) {
                            entry.copy(state = DavDeviceOperationState.NOT_APPLIED)
                        } else {
                            entry
                        }
                    },
                ),
            )
            return@withContext
        } catch (_: DavDeviceBindingChanged) {
            // Another writer changed the binding; reload it and try again.
        }
    }
}

/**
 * Unwraps a replacement envelope when the string decodes as one; otherwise returns the string
 * unchanged, so readers handle both forms.
 */
internal fun contactOperationPayload(raw: String): String =
    DavDeviceContactReplacement.decodeOrNull(raw)?.payload ?: raw

internal fun DavDeviceOperation.contactReplacement(): DavDeviceContactReplacement? =
    DavDeviceContactReplacement.decodeOrNull(payloadReference)

/**
 * True only when some replacement names this suspended operation as its parent and its digest
 * matches. Example: a parent that was DISPATCHING when replaced is now SUSPENDED; copying its
 * state back to DISPATCHING reproduces the digested bytes.
 */
internal fun davDeviceContactSuperseded(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean =
    binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
        operation.state == DavDeviceOperationState.SUSPENDED &&
        binding.operations.any { candidate ->
            val replacement = candidate.contactReplacement() ?: return@any false
            replacement.parentId == operation.id &&
                replacement.parentDigest == calendarOriginalDigest(
                    operation.copy(state = replacement.previousState).encode().encodeToByteArray(),
                )
        }

/**
 * Confirmed and superseded operations do not count as unsettled.
 */
internal fun DavDeviceBinding.hasUnsettledContactOperations(): Boolean =
    operations.any {
        currentContactOperation(it) &&
            it.state != DavDeviceOperationState.CONFIRMED &&
            !davDeviceContactSuperseded(this, it)
    }

/**
 * Returns the validated parent of a replacement operation. Every check throws on failure, so
 * callers wrap this in `runCatching`.
 */
internal fun davDeviceContactReplacementParent(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): DavDeviceOperation {
    val replacement = requireNotNull(operation.contactReplacement())
    // `single` throws when no operation, or more than one, has the parent id.
    val parent = binding.operations.single { it.id == replacement.parentId }
    require(binding.currentContactOperation(parent))
    require(binding.currentContactOperation(operation))
    require(
        parent.state == DavDeviceOperationState.SUSPENDED &&
            parent.entityKey == operation.entityKey &&
            parent.kind in setOf(
                DavDeviceOperationKind.PUSH_UPSERT,
                DavDeviceOperationKind.PUSH_DELETE,
                DavDeviceOperationKind.PULL_UPSERT,
                DavDeviceOperationKind.PULL_DELETE,
            ),
    )
    // Binds the replacement to the parent's exact content, not just its id.
    require(
        replacement.parentDigest == calendarOriginalDigest(
            parent.copy(state = replacement.previousState).encode().encodeToByteArray(),
        ),
    )
    // The replacement's generation may not be ahead of the binding's, and a provider must be set.
    require(
        operation.origin in setOf(
            DavDeviceOperationOrigin.USER_CHANGE,
            DavDeviceOperationOrigin.INITIAL_SEED,
        ) &&
            operation.generation <= binding.generation &&
            binding.provider != null,
    )
    // Apart from this pair, no live operation may remain on the same contact.
    require(
        binding.operations.none {
            it.id != operation.id &&
                it.id != parent.id &&
                it.entityKey == operation.entityKey &&
                it.state != DavDeviceOperationState.CONFIRMED &&
                binding.currentContactOperation(it) &&
                !davDeviceContactSuperseded(binding, it)
        },
    )
    return parent
}

/**
 * Reads the raw id from whichever payload shape the operation kind uses. Ack payloads may be
 * wrapped in a replacement envelope, hence `contactOperationPayload`.
 */
internal fun davDeviceContactParentRawId(operation: DavDeviceOperation): Long? =
    when {
        operation.kind in setOf(
            DavDeviceOperationKind.PUSH_UPSERT,
            DavDeviceOperationKind.PUSH_DELETE,
        ) -> DavDeviceContactPushReference.decode(operation.payloadReference)
            .nativeContext
            ?.candidate
            ?.rawId

        isContactPull(operation) -> DavDeviceContactPullReference.decode(operation.payloadReference)
            .before
            ?.candidate
            ?.rawId

        else -> DavDeviceContactAckPayload.decode(contactOperationPayload(operation.payloadReference))
            .before.candidate.rawId
    }

/**
 * Accepts only a change that adds exactly one PREPARED replacement operation, moves its parent to
 * SUSPENDED and bumps the revision by one.
 */
internal fun davDeviceContactReplacementTransition(
    before: DavDeviceBinding,
    next: DavDeviceBinding,
): Boolean = runCatching {
    require(before.source.kind == DavDeviceKind.ADDRESS_BOOK)
    // `single` throws unless exactly one new operation id appears, which yields false.
    val added = next.operations.filter { newOperation -> before.operations.none { it.id == newOperation.id } }.single()
    val replacement = requireNotNull(added.contactReplacement())
    val parent = before.operations.single { it.id == replacement.parentId }
    require(!davDeviceContactSuperseded(before, parent))
    // The parent's current state must equal the recorded previousState, so the digest check in
    // `davDeviceContactSuperseded` still matches after the parent becomes SUSPENDED.
    require(
        parent.state == replacement.previousState &&
            added.state == DavDeviceOperationState.PREPARED &&
            added.canDispatch(next),
    )
    val expected = before.copy(
        revision = before.revision + 1,
        operations = before.operations.map { operation ->
            if (operation.id == parent.id) {
                operation.copy(state = DavDeviceOperationState.SUSPENDED)
            } else {
                operation
            }
        } + added,
    )
    // Any other difference between the bindings makes this false.
    next == expected
}.getOrDefault(false)

/**
 * Checks that a recovery push reference agrees with the binding, its contact setup, its mapping
 * and the replacement parent before dispatch.
 */
internal fun davDeviceContactRecoveryPushCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    reference: DavDeviceContactPushReference,
): Boolean = runCatching {
    val parent = davDeviceContactReplacementParent(binding, operation)
    require(binding.phase == DavDevicePhase.ACTIVE && binding.initialSeedComplete)
    require(operation.origin == DavDeviceOperationOrigin.USER_CHANGE)
    val setup = requireNotNull(binding.contactSetup())
    require(
        reference.recovery &&
            reference.source == binding.source &&
            reference.repositoryScope == setup.repositoryScope &&
            reference.bookId == setup.bookId &&
            reference.username == setup.username &&
            reference.contactId == operation.entityKey,
    )
    // The literal "deleted" in proposedCardDigest selects PUSH_DELETE; any other value requires
    // PUSH_UPSERT.
    require(
        operation.kind == if (reference.proposedCardDigest == "deleted") {
            DavDeviceOperationKind.PUSH_DELETE
        } else {
            DavDeviceOperationKind.PUSH_UPSERT
        },
    )
    // With no native candidate, the expected provider version must be empty.
    require(operation.expectedProviderVersion == reference.nativeContext?.candidate?.nativeRevision.orEmpty())
    // An empty expected remote version must coincide with the review having seen the source
    // absent.
    require(reference.reviewSourceAbsent == operation.expectedRemoteVersion.isEmpty())
    val mapping = binding.mappings.singleOrNull { it.entityKey == operation.entityKey }
    require(reference.reviewMappingDigest == mapping?.let(::davDeviceContactMappingDigest).orEmpty())

    // Prefers the mapped provider id; a non-numeric id throws and yields false. Without a mapping
    // it falls back to the parent's raw id.
    val raw = mapping?.providerId?.toLong() ?: davDeviceContactParentRawId(parent)
    // A missing-native reference needs a mapping, no native context and the same raw id. Otherwise
    // the native candidate's raw id must equal `raw` (both null is allowed), and a known id must
    // belong to this binding.
    reference.missingNative?.let { missing ->
        require(mapping != null && reference.nativeContext == null && raw != null && missing.rawId == raw)
    } ?: run {
        require(reference.nativeContext?.candidate?.rawId == raw)
        raw?.let { require(reference.nativeContext?.candidate?.bindingId == binding.id) }
    }
    // The raw id may not already be mapped to a different contact.
    require(binding.mappings.none { it.entityKey != operation.entityKey && it.providerId == raw?.toString() })
    true
}.getOrDefault(false)

/**
 * Accepts only appending one SUSPENDED, reviewed PULL_UPSERT that is not a replacement, with the
 * revision bumped by one.
 */
internal fun davDeviceContactPausedReviewTransition(
    before: DavDeviceBinding,
    next: DavDeviceBinding,
): Boolean = runCatching {
    require(before.source.kind == DavDeviceKind.ADDRESS_BOOK)
    require(before.phase == DavDevicePhase.ACTIVE && before.initialSeedComplete)
    val added = next.operations.filter { newOperation ->
        before.operations.none { it.id == newOperation.id }
    }.single()
    require(added.state == DavDeviceOperationState.SUSPENDED)
    require(isContactPull(added) && added.contactReplacement() == null)
    val reference = DavDeviceContactPullReference.decode(added.payloadReference)
    require(reference.reviewedNative && !reference.recovery && !reference.agreedDeletion)
    require(added.kind == DavDeviceOperationKind.PULL_UPSERT)
    // The contact may have no live operation already pending.
    require(
        before.operations.none {
            it.entityKey == added.entityKey &&
                before.currentContactOperation(it) &&
                it.state != DavDeviceOperationState.CONFIRMED &&
                !davDeviceContactSuperseded(before, it)
        },
    )
    // A missing-native reference must match the existing mapping and setup field by field.
    // Otherwise the operation must be dispatchable once it is PREPARED.
    reference.missingNative?.let { missing ->
        val mapping = before.mappings.single { it.entityKey == added.entityKey }
        val setup = requireNotNull(before.contactSetup())
        require(
            reference.source == before.source &&
                reference.repositoryScope == setup.repositoryScope &&
                reference.bookId == setup.bookId &&
                reference.username == setup.username &&
                reference.contactId == added.entityKey &&
                reference.previousMappingDigest == davDeviceContactMappingDigest(mapping) &&
                missing.rawId.toString() == mapping.providerId &&
                added.generation == before.generation &&
                added.expectedProviderVersion.isEmpty() &&
                added.expectedRemoteVersion == reference.remoteVersion,
        )
    } ?: require(added.copy(state = DavDeviceOperationState.PREPARED).canDispatch(before))
    next == before.copy(
        revision = before.revision + 1,
        operations = before.operations + added,
    )
}.getOrDefault(false)

/**
 * True when the contact has no mapping and a confirmed recovery pull recorded no source resource
 * and a "deleted" target.
 */
internal fun davDeviceContactLocalDiscardConfirmed(
    binding: DavDeviceBinding,
    contactId: String,
): Boolean =
    binding.mappings.none { it.entityKey == contactId } &&
        binding.operations.any {
            it.entityKey == contactId &&
                it.state == DavDeviceOperationState.CONFIRMED &&
                isContactPull(it) &&
                DavDeviceContactPullReference.decode(it.payloadReference)
                    .let { reference -> reference.recovery && reference.noSourceResource && reference.targetDigest == "deleted" }
        }
