/*
 * Finds the newest confirmed operation that set a calendar resource's known state, and loads a
 * projection from it. Operations are scanned newest first. Confirmed pull upserts and claimed
 * following pushes for the binding's source become candidates, and the first that agrees with the
 * caller's original and etag identity wins. When not passed in, the original and remote version
 * come from the binding's first mapping for the resource.
 */
package de.teltedex.caldavmail.domain

internal fun davCalendarConfirmedSource(
    binding: DavDeviceBinding,
    resourceId: String,
    original: CalendarOriginalReference? = binding.mappings
        .firstOrNull { it.resourceId == resourceId }?.original,
    remoteVersion: String? = binding.mappings
        .firstOrNull { it.resourceId == resourceId }?.remoteVersion,
    excluding: String = ""
): DavCalendarConfirmedSource? {
    // A remote version with no etag identity makes the search return null at once. Otherwise
    // expected narrows the final pick. Every pick must also have a remote version that yields an
    // identity and, when original is given, an equal original.
    val expected = remoteVersion?.let {
        calendarMailEtagIdentity(it) ?: return null
    }
    // Newest confirmed operation first
    return binding.operations.asReversed().asSequence()
        .filter {
            // Only confirmed operations count, and the one whose id equals excluding is skipped.
            it.state == DavDeviceOperationState.CONFIRMED &&
                it.id != excluding
        }
        .mapNotNull { operation ->
            when (operation.kind) {
                DavDeviceOperationKind.PULL_UPSERT -> {
                    val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
                    // An upsert counts only when its payload names this binding's source and this
                    // resource, and its entity key is the resource's key.
                    if (payload.source != binding.source ||
                        payload.resourceId != resourceId ||
                        operation.entityKey != davCalendarResourceKey(resourceId)) {
                        return@mapNotNull null
                    }
                    DavCalendarConfirmedSource(
                        operation = operation,
                        resourceId = resourceId,
                        original = payload.original,
                        remoteVersion = operation.expectedRemoteVersion,
                        participantAddresses = payload.participantAddresses,
                        schemaVersion = payload.schemaVersion
                    )
                }
                DavDeviceOperationKind.PUSH_FOLLOWING -> {
                    val payload = DavCalendarFollowingPayload.decode(operation.payloadReference)
                    if (payload.intent.source != binding.source ||
                        payload.phase != DavCalendarFollowingPhase.CLAIMED) {
                        return@mapNotNull null
                    }
                    // A claimed following payload is expected to carry a native step; a null one
                    // throws here.
                    val mappings = payload.nativeStep!!.mappings
                        .filter { it.resourceId == resourceId }
                    val mapping = mappings.firstOrNull() ?: return@mapNotNull null
                    // Several mappings for one resource must agree on original and remote version,
                    // otherwise require throws IllegalArgumentException.
                    require(mappings.all {
                        it.original == mapping.original &&
                            it.remoteVersion == mapping.remoteVersion
                    })
                    // Candidates from following pushes always get schema version 2.
                    DavCalendarConfirmedSource(
                        operation = operation,
                        resourceId = resourceId,
                        original = checkNotNull(mapping.original),
                        remoteVersion = mapping.remoteVersion,
                        participantAddresses = payload.intent.participants,
                        schemaVersion = 2
                    )
                }
                else -> return@mapNotNull null
            }
        }.firstOrNull { confirmed ->
            calendarMailEtagIdentity(confirmed.remoteVersion) != null &&
                (original == null || confirmed.original == original) &&
                (expected == null || calendarMailEtagIdentity(confirmed.remoteVersion) == expected)
        }
}

internal suspend fun loadDavCalendarConfirmedProjection(
    point: DavCalendarConfirmedSource,
    originals: CalendarOriginalDocuments
): DavDeviceCalendarProjection = if (point.operation.kind ==
    DavDeviceOperationKind.PULL_UPSERT) {
    // Upserts reuse their stored write projection. Following pushes rebuild one from the loaded
    // original text, the confirmed remote version and the participants.
    loadDavDeviceCalendarWriteProjection(point.operation, originals)
} else prepareDavDeviceCalendarProjection(
    CalDavResource(
        point.resourceId,
        point.remoteVersion,
        originals.load(point.original).text
    ),
    originals,
    point.original,
    point.participantAddresses,
    point.schemaVersion
)
