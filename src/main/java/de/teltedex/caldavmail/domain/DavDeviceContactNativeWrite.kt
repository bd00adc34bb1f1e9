/*
 * Describes one native address-book write requested by a DISPATCHING pull operation. validate
 * checks it against the binding, the operation and the raw-contact inventory taken before the
 * write, and throws on the first mismatch. The operation must be the binding's own entry, the row
 * named by rawId must carry the expected native revision and sync columns, and no other row may
 * hold the entity key. Contact pulls are then matched against their decoded pull plan and other
 * operations against their acknowledgement. Bindings without contact setup may not ask for
 * metadata-only or photo-preserving writes.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactNativeWrite(
    val binding: DavDeviceBinding,
    val operation: DavDeviceOperation,
    val before: DavDeviceContactInventory,
    val rawId: Long?,
    val sourceId: String,
    val original: VCardDocument?,
    val metadataOnly: Boolean = false,
    val preservePhoto: Boolean = false,
) {
    /**
     * True only for upserts (original present) whose operation may restore a deleted raw contact.
     * Such a restore lets the row's deleted flag be 1 and forbids metadataOnly and preservePhoto.
     */
    val restoresDeletedRaw: Boolean
        get() = original != null && davDeviceContactRestoreAuthorized(binding, operation)

    /** Checks that this write matches the binding's dispatching pull operation and the native inventory. */
    fun validate() {
        binding.validate()
        require(
            binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                binding.provider != null
        )
        require(before.bindingId == binding.id && operation.generation == binding.generation)
        // singleOrNull also yields null when the id appears twice, so the operation must be
        // exactly one entry of the binding and compare equal to it.
        require(binding.operations.singleOrNull { it.id == operation.id } == operation)
        require(operation.state == DavDeviceOperationState.DISPATCHING)
        // Applies the preparation rules to this operation as if it were still PREPARED.
        require(
            operation.copy(state = DavDeviceOperationState.PREPARED)
                .canPrepare(binding)
        )
        require(
            operation.kind in setOf(
                DavDeviceOperationKind.PULL_UPSERT,
                DavDeviceOperationKind.PULL_DELETE
            )
        )
        require(
            operation.entityKey.isNotBlank() &&
                operation.entityKey.length <= 512
        )
        // Deletes carry no card and upserts must carry one; for example, a PULL_UPSERT with a null
        // original fails here.
        require((original == null) == (operation.kind == DavDeviceOperationKind.PULL_DELETE))
        require(
            sourceId.isNotBlank() &&
                sourceId.length <= 8192 &&
                sourceId.none { it < ' ' }
        )
        // With an existing row, the expected version must equal the digest of that row plus its
        // data rows, so a row changed after that digest was recorded fails. Without rawId, a new
        // row is written, so a card and an empty expected version are required.
        if (rawId != null) {
            val row = requireNotNull(before.rawContacts.singleOrNull { it.id == rawId })
            require(
                operation.expectedProviderVersion ==
                    davDeviceContactNativeRevision(before, rawId)
            )
            // An empty sync1 or sync2 is accepted; a value that is set must name this binding or
            // this entity key.
            require(
                row.text("sync1").isNullOrEmpty() ||
                    row.text("sync1") == binding.id
            )
            require(
                row.text("sync2").isNullOrEmpty() ||
                    row.text("sync2") == operation.entityKey
            )
            // Upserts must target a live row, or a row whose deleted flag is exactly 1 only when
            // restoring.
            require(
                original == null ||
                    row.long("deleted") == 0L ||
                    (
                        restoresDeletedRaw &&
                            row.long("deleted") == 1L
                        )
            )
        } else require(original != null && operation.expectedProviderVersion.isEmpty())
        // Keeps the entity key on at most one raw row: no row other than rawId may already hold it
        // in sync2.
        require(
            before.rawContacts.none {
                (rawId == null || it.id != rawId) && it.text("sync2") == operation.entityKey
            }
        )
        // The result is discarded, so this call matters only for any exception the projection
        // raises on an unusable card.
        original?.let(::davDeviceContactTextProjection)
        if (restoresDeletedRaw) require(!metadataOnly && !preservePhoto)
        if (binding.contactSetup() != null && isContactPull(operation)) {
            val pull = davDeviceContactPull(binding, operation)
            pull.missingNative?.requireAbsent(binding, operation.entityKey, pull.href, before)
            require(rawId == pull.before?.candidate?.rawId && sourceId == pull.href)
            // The card's imported UID, or the literal "deleted" for a delete, must equal the
            // plan's targetDigest.
            require(
                (original?.raw?.let(::importedVCardUid) ?: "deleted") ==
                    pull.targetDigest
            )
            // Keeping the photo or touching only metadata needs an existing native contact and a
            // card whose photo the pull keeps. Metadata-only also needs the card to match the
            // stored baseline.
            if (metadataOnly || preservePhoto) {
                require(
                    pull.before != null &&
                        original != null &&
                        davDeviceContactPullKeepsPhoto(binding, pull, original)
                )
                if (metadataOnly) require(
                    davDeviceContactMetadataOnlyMatches(
                        original,
                        requireNotNull(pull.before.baseline)
                    )
                )
            }
        } else if (binding.contactSetup() != null) {
            val ack = davDeviceContactAck(binding, operation)
            require(ack.first.mode != DavDeviceContactAckMode.RETAIN_LATER)
            // For a deleted source the card must yield an empty UID, which a null original does;
            // otherwise the UID must equal the source digest.
            require(
                rawId == ack.second.native.candidate.rawId &&
                    sourceId == ack.second.href &&
                    (original?.raw?.let(::importedVCardUid).orEmpty()) ==
                    if (ack.second.sourceDeleted) "" else ack.second.sourceDigest
            )
            if (
                ack.first.mode == DavDeviceContactAckMode.ECHO &&
                original != null
            ) {
                // For an echo with a card, the parent push decides. A source-editor parent allows
                // preservePhoto exactly when the photo can be kept; any other parent requires the
                // photo to be kept.
                val parent = DavDeviceContactPushReference.decode(
                    binding.operations.single { it.id == ack.first.parentId }.payloadReference
                )
                if (parent.sourceEditor) require(
                    preservePhoto ==
                        davDeviceContactAckKeepsPhoto(binding, ack.first, original)
                ) else require(
                    preservePhoto &&
                        davDeviceContactAckKeepsPhoto(binding, ack.first, original),
                ) { "contacts.device_photo_baseline_missing" }
            }
            if (metadataOnly || preservePhoto) {
                val card = requireNotNull(original)
                // TRACK acknowledgements may only be metadata-only writes; other modes need a
                // keepable photo.
                require(
                    if (ack.first.mode == DavDeviceContactAckMode.TRACK) metadataOnly
                    else davDeviceContactAckKeepsPhoto(binding, ack.first, card)
                )
                if (metadataOnly) require(
                    if (ack.first.mode == DavDeviceContactAckMode.TRACK) {
                        // TRACK compares the card's text and postal fields with the baseline's
                        // projection, while other modes use the metadata-only match.
                        val baseline = requireNotNull(ack.first.before.baseline)
                        davDeviceContactAckTextMatches(
                            card,
                            baseline.textProjection(),
                            baseline.postals
                        )
                    } else {
                        davDeviceContactMetadataOnlyMatches(
                            card,
                            requireNotNull(ack.first.before.baseline)
                        )
                    }
                )
            }
            if (ack.first.mode == DavDeviceContactAckMode.TRACK) require(metadataOnly)
        } else require(!metadataOnly && !preservePhoto)
    }
}
