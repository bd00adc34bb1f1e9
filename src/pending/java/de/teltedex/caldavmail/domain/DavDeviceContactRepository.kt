package de.teltedex.caldavmail.domain

internal fun davDeviceContactRepositoryClaims(
    bindings: List<DavDeviceBinding>,
    scope: String,
    book: AddressBook,
    operationId: String? = null,
    includeConfirmed: Boolean = false,
): List<DavDeviceContactRepositoryClaim> {
    // A book without a source never has claims.
    if (book.source == null) return emptyList()
    return bindings
        .filter { it.ownsContactSource() }
        .flatMap { binding ->
            binding.validate()
            binding.operations
                .filter { operation ->
                    operation.kind in setOf(DavDeviceOperationKind.PUSH_UPSERT, DavDeviceOperationKind.PUSH_DELETE)
                        && binding.currentContactOperation(operation)
                        && !davDeviceContactSuperseded(binding, operation)
                        && (includeConfirmed || operation.state != DavDeviceOperationState.CONFIRMED)
                        && (operationId == null || operation.id == operationId)
                }
                .mapNotNull { operation ->
                    val reference = DavDeviceContactPushReference.decode(operation.payloadReference)
                    // A reference that disagrees with its binding or operation fails the whole
                    // claim list rather than being skipped.
                    require(reference.source == binding.source && reference.contactId == operation.entityKey)
                    require(operation.origin == DavDeviceOperationOrigin.USER_CHANGE)
                    // Operations for another scope or book are dropped silently; a reference for
                    // this scope and book that still fails matches stops the claim with
                    // DavDeviceContactRepositoryHeld.
                    if (reference.repositoryScope != scope || reference.bookId != book.id) null
                    else {
                        if (!reference.matches(scope, book)) {
                            throw DavDeviceContactRepositoryHeld()
                        }
                        DavDeviceContactRepositoryClaim(binding, operation, reference)
                    }
                }
        }
        .also { claims -> require(claims.map { it.reference.contactId }.distinct().size == claims.size) }
}

/**
 * The claim of [operationId] read afresh from the stored bindings, for [book] while it still has
 * [source]; with [enabled] the binding and operation must still allow the provider write.
 */
internal suspend fun AddressBookRepository.refreshDavDeviceContactAuthority(
    source: AddressBookSource,
    enabled: Boolean,
    book: AddressBook,
    operationId: String,
): DavDeviceContactRepositoryClaim {
    val current = books().singleOrNull { it.id == book.id && it.source == source } ?: throw DavDeviceContactRepositoryHeld()
    val claim = davDeviceContactRepositoryClaims(currentDavDeviceContactBindings(), scope, current, operationId)
        .singleOrNull() ?: throw DavDeviceContactRepositoryUnconfirmed()
    if (enabled) claim.requireWriteAuthority()
    return claim
}

/**
 * No device key yields an empty list without reading bindings.
 */
internal suspend fun currentDavDeviceContactBindings(): List<DavDeviceBinding> =
    defaultDavDeviceContainers().deviceKey?.let { key ->
        defaultDavDeviceBindings().list(key)
    }.orEmpty()

internal fun davDeviceContactSourceEditorCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    val reference = DavDeviceContactPushReference.decode(operation.payloadReference)
    val setup = requireNotNull(binding.contactSetup())
    if (reference.recovery) {
        davDeviceContactRecoveryPushCanStart(binding, operation, reference)
    } else if (reference.sourceCreate) {
        reference.source == binding.source
            && reference.repositoryScope == setup.repositoryScope
            && reference.bookId == setup.bookId
            && reference.username == setup.username
            && operation.entityKey == reference.contactId
            && operation.origin == DavDeviceOperationOrigin.USER_CHANGE
            && operation.kind == DavDeviceOperationKind.PUSH_UPSERT
            && binding.phase == DavDevicePhase.ACTIVE && binding.initialSeedComplete
            && binding.provider != null && operation.generation == binding.generation
            && operation.expectedProviderVersion.isEmpty() && operation.expectedRemoteVersion.isEmpty()
            && binding.mappings.none { it.entityKey == reference.contactId }
            && binding.operations.none {
                // A new source card is refused while any other unconfirmed operation on the same
                // contact exists; this operation itself is excluded from the check.
                it.id != operation.id && it.entityKey == reference.contactId
                    && it.state != DavDeviceOperationState.CONFIRMED
            }
    } else {
        val context = requireNotNull(reference.nativeContext)
        // single throws unless exactly one mapping holds this contact, which turns into false
        // below.
        val mapping = binding.mappings.single { it.entityKey == reference.contactId }
        val base = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
        val reviewedChange = reference.reviewMappingDigest.isNotEmpty()
        reference.sourceEditor
            && reference.source == binding.source && reference.repositoryScope == setup.repositoryScope
            && reference.bookId == setup.bookId && reference.username == setup.username
            && operation.entityKey == reference.contactId
            && operation.origin == DavDeviceOperationOrigin.USER_CHANGE
            && binding.phase == DavDevicePhase.ACTIVE && binding.initialSeedComplete
            && (operation.kind == DavDeviceOperationKind.PUSH_DELETE) ==
                (reference.proposedCardDigest == "deleted")
            && operation.kind in setOf(DavDeviceOperationKind.PUSH_UPSERT, DavDeviceOperationKind.PUSH_DELETE)
            && operation.expectedProviderVersion == context.candidate.nativeRevision
            && if (reviewedChange) {
                // A reviewed change binds to the mapping as it was reviewed, so any later mapping
                // change makes the digest differ and the editor cannot start.
                reference.reviewMappingDigest == davDeviceContactMappingDigest(mapping)
                    && if (reference.reviewSourceAbsent) {
                        operation.expectedRemoteVersion.isEmpty() && reference.expectedCardDigest.isEmpty()
                    } else {
                        operation.expectedRemoteVersion.isNotBlank()
                            && reference.expectedCardDigest.isNotEmpty()
                    }
                    && context.candidate.rawId == base.native.candidate.rawId
            } else {
                // An unreviewed edit must start from the mapping's own checkpoint: source not
                // deleted, same remote version and card digest, and an identical native context.
                !base.sourceDeleted
                    && operation.expectedRemoteVersion == base.remoteVersion
                    && reference.expectedCardDigest == base.sourceDigest
                    && base.native == context
            }
    }
}.getOrElse { false }

internal fun newDavDeviceContactSourceCard(
    context: DavDeviceContactPushContext,
    photo: String?,
    contactId: String,
    version: String,
): VCardDocument {
    // Only vCard versions 3.0 and 4.0 are accepted, and a deleted context cannot produce a card.
    require(!context.deleted && version in setOf("3.0", "4.0"))
    val baseline = requireNotNull(context.baseline)
    // The local side is built as a 4.0 card with the native uid, while the metadata card uses the
    // requested version and the contact id as uid.
    val local = DavDeviceContactBaseline.capture(
        DavDeviceContactProjection(
            context.candidate.bindingId,
            context.candidate.rawId,
            context.candidate.nativeRevision,
            VCardDocument.create(baseline.name, emptyList(), "4.0").withUid(baseline.nativeUid),
            null,
            emptyList(),
            context.candidate.opaqueDigest,
        ),
    )
    val metadata = VCardDocument.create(baseline.name, emptyList(), version).withUid(contactId)
    // A null merge means device fields cannot be represented, reported by the
    // "contacts.unsupported_device_fields" key.
    return local.mergeFromMetadata(metadata, baseline, photo)
        ?: throw IllegalArgumentException("contacts.unsupported_device_fields")
}

internal fun sameDavDeviceContactData(old: CollectionRecord, next: CollectionRecord): Boolean {
    if (old.type != "contact.card" || next.type != "contact.card" || old.id != next.id) return false
    val oldReference = DavDeviceContactDraft.decodeOrNull(old.payload)
    val nextReference = DavDeviceContactDraft.decodeOrNull(next.payload)
    return when {
        oldReference == null -> {
            // A stored card replaced by a reviewed delete draft carrying the same card content
            val fields = CollectionFields.decode(old.payload)
            val operation = nextReference?.editorOperation
                ?.takeIf { it.isNotEmpty() }
                ?.let { DavDeviceOperation.decode(it) }
            // Only a stored "card-v1" card with exactly three fields, whose book and raw text
            // equal the next draft's, counts as unchanged; the draft must propose "deleted" and
            // decode to an editor operation whose reference has a review mapping digest.
            nextReference != null && operation != null
                && fields.size == 3 && fields[0] == "card-v1"
                && fields[1] == nextReference.bookId && fields[2] == nextReference.raw
                && nextReference.proposedDigest == "deleted"
                && DavDeviceContactPushReference.decode(operation.payloadReference).reviewMappingDigest.isNotEmpty()
        }
        // Two drafts match only when book, raw card, operation id, proposed digest and editor
        // operation are all equal.
        nextReference != null -> oldReference.bookId == nextReference.bookId
            && oldReference.raw == nextReference.raw
            && oldReference.operationId == nextReference.operationId
            && oldReference.proposedDigest == nextReference.proposedDigest
            && oldReference.editorOperation == nextReference.editorOperation
        else -> {
            val fields = CollectionFields.decode(next.payload)
            // A draft replaced by a plain card of the same content counts as unchanged unless the
            // draft was still STAGED.
            oldReference.phase != "STAGED" && fields.size == 3 && fields[0] == "card-v1"
                && fields[1] == oldReference.bookId && fields[2] == oldReference.raw
        }
    }
}
