/*
 * Defines the native contact writer contract and the helpers that check a write before and after
 * it runs. davDeviceContactNativeRevision hashes a raw contact with its data rows, and
 * DavDeviceContactNativeWrite compares that value with expectedProviderVersion.
 * observeDavDeviceContactNativeWrite reads a later inventory and returns Live, Deleted or null,
 * depending on whether the row carries the operation's markers, text and photo state.
 * davDeviceContactRestoreAuthorized decides whether a deleted native row may be revived.
 */
package de.teltedex.caldavmail.domain



interface DavDeviceContactNativeWriter {
    suspend fun inspect(binding: DavDeviceBinding): DavDeviceContactInventory

    suspend fun apply(
        request: DavDeviceContactNativeWrite,
        beforeApply: suspend () -> Unit,
    ): DavDeviceContactInventory
}

fun davDeviceContactNativeRevision(
    inventory: DavDeviceContactInventory,
    rawId: Long,
): String {
    // Fails when rawId matches no row or more than one.
    val row = requireNotNull(inventory.rawContacts.singleOrNull { it.id == rawId })
    val children = inventory.data.filter { it.long("raw_contact_id") == rawId }
    // Data rows are sorted by id before encoding, so the digest does not depend on inventory
    // order, while a changed column in the row or a child changes it.
    return calendarOriginalDigest(
        CollectionFields.encode(
            row.encode(),
            CollectionFields.encode(*children.sortedBy { it.id }.map { it.encode() }.toTypedArray()),
        ).encodeToByteArray(),
    )
}

fun davDeviceContactTextProjection(original: VCardDocument): VCardDocument =
    davDeviceContactImportProjection(original).card

/**
 * No PHOTO property removes the native photo, and exactly one PHOTO that contactPhoto returns
 * non-null for replaces it. Two or more PHOTO properties, or one that yields null, keep it.
 */
fun davDeviceContactPhotoAction(original: VCardDocument): DavDeviceContactPhotoAction =
    when {
        original.properties.none { it.name == "PHOTO" } -> DavDeviceContactPhotoAction.REMOVE
        original.properties.count { it.name == "PHOTO" } == 1 &&
            original.contactPhoto() !== null -> DavDeviceContactPhotoAction.REPLACE
        else -> DavDeviceContactPhotoAction.KEEP
    }

suspend fun observeDavDeviceContactNativeWrite(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    before: DavDeviceContactPushContext?,
    original: VCardDocument?,
    href: String,
    keepPhoto: Boolean,
    observed: DavDeviceContactInventory,
    projection: suspend (DavDeviceBinding, Long) -> DavDeviceContactProjection,
): DavDeviceContactNativeObservation? {
    // A delete counts as observed only when neither the old raw id nor any row with the entity key
    // remains; any leftover row gives null.
    if (original === null) {
        require(before != null)
        return if (observed.rawContacts.all {
                it.id != before.candidate.rawId &&
                    it.text("sync2") != operation.entityKey
            }
        ) {
            DavDeviceContactNativeObservation.Deleted
        } else {
            null
        }
    }
    // A missing key, or one held by several rows, gives null rather than an exception.
    val row = observed.rawContacts.singleOrNull {
        it.text("sync2") == operation.entityKey
    } ?: return null
    // Without a restore the key must stay on the pre-write raw id. With a restore, a new row id is
    // allowed as long as the old raw id is not still present on another row.
    val restored = before?.deleted == true &&
        davDeviceContactRestoreAuthorized(binding, operation)
    if (before !== null && !restored && row.id != before.candidate.rawId ||
        before !== null &&
        restored &&
        observed.rawContacts.any {
            it.id == before.candidate.rawId && it.id != row.id
        }
    ) return null
    // The row must be clean and not deleted, and must carry the binding id, operation id,
    // generation and href in sync1, sync3, sync4 and sourceid.
    if (row.long("dirty") != 0L ||
        row.long("deleted") != 0L ||
        row.text("sync1") != binding.id ||
        row.text("sync3") != operation.id ||
        row.text("sync4") != operation.generation.toString() ||
        row.text("sourceid") != href
    ) return null
    val view = projection(binding, row.id)
    // The projection must describe exactly the inventory just observed, and its text and postals
    // must match the card written.
    if (view.nativeRevision != davDeviceContactNativeRevision(
            observed,
            row.id,
        ) || !davDeviceContactAckTextMatches(original, view.card, view.postals)
    ) return null
    val candidate = view.candidate()
    // Opaque fields must be unchanged unless a restore supplied the row.
    if (before !== null &&
        !restored &&
        candidate.opaqueDigest != before.candidate.opaqueDigest
    ) return null
    if (keepPhoto) {
        if (candidate.photoDigest != before?.candidate?.photoDigest) return null
    } else {
        when (davDeviceContactPhotoAction(original)) {
            DavDeviceContactPhotoAction.REMOVE ->
                if (candidate.photoDigest.isNotEmpty()) return null
            DavDeviceContactPhotoAction.REPLACE ->
                if (candidate.photoDigest.isEmpty()) return null
            // KEEP compares against an empty digest when there was no prior context.
            DavDeviceContactPhotoAction.KEEP ->
                if (candidate.photoDigest != before?.candidate?.photoDigest.orEmpty()) return null
        }
    }
    return DavDeviceContactNativeObservation.Live(
        DavDeviceContactPushContext.live(view),
    )
}

fun davDeviceContactRestoreAuthorized(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = when {
    // Pulls may restore only after a native review and only when the pull recorded a deleted row.
    isContactPull(operation) -> with(
        DavDeviceContactPullReference.decode(operation.payloadReference),
    ) { reviewedNative && before?.deleted == true }
    // An administrative upsert restores only when it echoes a recovery push onto a deleted native
    // row whose source still exists.
    operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
        operation.kind == DavDeviceOperationKind.PULL_UPSERT -> {
        val (payload, source) = davDeviceContactAck(binding, operation)
        payload.mode == DavDeviceContactAckMode.ECHO &&
            payload.before.deleted &&
            !source.sourceDeleted &&
            DavDeviceContactPushReference.decode(
                binding
                    .operations
                    .single { it.id == payload.parentId }
                    .payloadReference
            ).recovery
    }
    else -> false
}
