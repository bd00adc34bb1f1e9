package de.teltedex.caldavmail.domain



/**
 * Either side's card may be null, since the contact can be missing on that side.
 */
data class DavDeviceContactConflict(
    val bindingId: String,
    val contactId: String,
    val mappingDigest: String,
    val source: CardDavContact?,
    val native: DavDeviceContactPushContext,
    val deviceCard: VCardDocument?,
    val deviceProposal: VCardDocument?
)

fun davDeviceContactChosenDeviceCard(
    source: VCardDocument,
    current: DavDeviceContactProjection,
    provenOriginalPhoto: VCardDocument? = null
): VCardDocument? {
    // An import projection that throws makes the whole choice unavailable, so null is returned
    // instead of a partial card.
    val imported = runCatching { davDeviceContactImportProjection(source) }.getOrNull()
        ?: return null
    // The device UID is kept and the photo is dropped here because the photo travels separately
    // through contactPhoto.
    val projected = imported.card.withUid(current.card.uid).withPhoto(null)
    // Imported postal rows are numbered after the highest existing row id.
    val firstPostalRow = current.postals.maxOfOrNull { it.rowId }?.plus(1L) ?: 1L
    val postals = projected.values("ADR").indices.map { index ->
        DavDeviceContactPostal(
            rowId = firstPostalRow + index,
            ordinal = index,
            formatted = imported.postalLabels[index],
        )
    }
    val sourceProjection = current.copy(
        card = projected,
        photo = source.contactPhoto(),
        postals = postals,
    )
    val deviceProjection = provenOriginalPhoto?.let {
        current.copy(photo = it.contactPhoto())
    } ?: current
    // The device's side, as the change from the source's projection to the device, is merged
    // into the source card.
    return mergeDavDeviceContactProjection(source, sourceProjection, deviceProjection, sourceProjection.photo != deviceProjection.photo)
}

fun davDeviceContactDateNeedsChoice(
    source: VCardDocument,
    current: VCardDocument
): Boolean {
    val sourceFields = source.contactFields()
    val projectedFields = davDeviceContactImportProjection(source).card.contactFields()
    val currentFields = current.contactFields()
    // A date needs a choice only when the source has it, the import projection drops it, and the
    // device card still holds one.
    return listOf(VCardContactFieldKind.BDAY, VCardContactFieldKind.ANNIVERSARY).any { kind ->
        sourceFields.any { it.kind == kind } &&
            projectedFields.none { it.kind == kind } &&
            currentFields.any { it.kind == kind }
    }
}

fun davDeviceContactOriginalPhotoProven(
    binding: DavDeviceBinding,
    operationId: String,
    sourcePhotoDigest: String
): Boolean = proven(
    binding = binding,
    sourcePhotoDigest = sourcePhotoDigest,
    id = operationId,
    visited = mutableSetOf(),
)

// Follows the chain of confirmed operations; visited ids guard against cycles.
private fun proven(
    binding: DavDeviceBinding,
    sourcePhotoDigest: String,
    id: String,
    visited: MutableSet<String>,
): Boolean {
    // A revisited id ends the branch as unproven, so a cycle in previousOperationId or parentId
    // links stops instead of recursing forever.
    if (!visited.add(id)) return false
    // Zero or several confirmed operations with this id count as unproven, not as an error.
    val operation = binding.operations.singleOrNull {
        it.id == id && it.state == DavDeviceOperationState.CONFIRMED
    } ?: return false
    return when {
        operation.isContactConnection() -> DavDeviceContactConnection.decode(operation.payloadReference)
            .rows.any { row ->
                row.pending == null &&
                    row.originalPhotoDigest == sourcePhotoDigest &&
                    proven(binding, sourcePhotoDigest, row.previousOperationId, visited)
            }
        isContactPull(operation) -> true
        operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
            operation.origin == DavDeviceOperationOrigin.ADMINISTRATION -> {
            val acknowledgement = DavDeviceContactAckPayload.decode(operation.payloadReference)
            acknowledgement.mode == DavDeviceContactAckMode.ECHO ||
                proven(binding, sourcePhotoDigest, acknowledgement.parentId, visited)
        }
        operation.kind !in setOf(
            DavDeviceOperationKind.PUSH_UPSERT,
            DavDeviceOperationKind.PUSH_DELETE,
        ) -> false
        else -> {
            val payload = DavDeviceContactPushReference.decode(operation.payloadReference)
            // Source-editor pushes prove the photo only while their native context exists and is
            // not deleted.
            if (payload.sourceEditor) {
                payload.nativeContext != null &&
                    !payload.nativeContext!!.deleted &&
                    payload.previousSourcePhotoDigest == sourcePhotoDigest
            } else {
                payload.nativeDerivationPhotoDigest == sourcePhotoDigest
            }
        }
    }
}
