package de.teltedex.caldavmail.domain

/**
 * Any decode failure, missing or repeated parent, or failed check yields false instead of
 * throwing, so callers can use this as a filter.
 */
fun davCalendarReconnectUpdateOperation(
    binding: DavDeviceBinding,
    op: DavDeviceOperation
): Boolean = runCatching {
    require(op.kind == DavDeviceOperationKind.PUSH_UPSERT && op.origin == DavDeviceOperationOrigin.ADMINISTRATION)
    val p = DavDeviceCalendarPushPayload.decode(op.payloadReference)
    // single throws when zero or several operations share the parent id, which turns into false.
    val parent = binding.operations.single { it.id == p.reviewParentId }
    require(
        p.source == binding.source &&
            p.keepRequestId.isNotEmpty() &&
            parent.isCalendarConnectionReview() &&
            parent.generation == op.generation &&
            DavDeviceCalendarDirectionPayload.decode(parent.payloadReference).source == binding.source
    )
    true
}.getOrDefault(false)

/**
 * Builds on the operation check, then demands that the binding is still switching at the same
 * generation, the review is still current, no result is recorded, and the remote copy has not
 * moved since the snapshot.
 */
fun davCalendarReconnectUpdateCanWrite(
    binding: DavDeviceBinding,
    op: DavDeviceOperation
): Boolean = runCatching {
    require(davCalendarReconnectUpdateOperation(binding, op))
    val p = DavDeviceCalendarPushPayload.decode(op.payloadReference)
    val request = requireNotNull(davCalendarKeptPushRequest(binding, op))
    require(
        binding.phase == DavDevicePhase.SWITCHING &&
            binding.generation == op.generation &&
            binding.calendarConnectionReview()?.id == p.reviewParentId &&
            p.result == null &&
            request.snapshot.localPresent &&
            request.snapshot.remotePresent &&
            request.snapshot.remoteOriginal == p.previous &&
            calendarMailEtagIdentity(request.snapshot.remoteVersion) == calendarMailEtagIdentity(op.expectedRemoteVersion) &&
            op.expectedProviderVersion.isNotBlank()
    )
    true
}.getOrDefault(false)

fun davCalendarReconnectUpdateSource(
    binding: DavDeviceBinding,
    op: DavDeviceOperation
): DavDeviceSource? = when {
    !davCalendarReconnectUpdateOperation(binding, op) -> null
    else -> {
        val p = DavDeviceCalendarPushPayload.decode(op.payloadReference)
        davCalendarReviewParentSource(binding, p.reviewParentId)
    }
}

fun davCalendarReconnectUpdatesAwaitingNative(
    binding: DavDeviceBinding
): List<DavDeviceOperation> = binding.operations.filter {
    // Confirmed reconnect updates whose kept push has not completed yet.
    it.state == DavDeviceOperationState.CONFIRMED &&
        davCalendarReconnectUpdateOperation(binding, it) &&
        !davCalendarKeptPushCompleted(binding, it)
}

suspend fun prepareDavCalendarLocalChoiceRecipe(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    before: CalendarOriginalDocument,
    originals: CalendarOriginalDocuments,
    revisionEpochMillis: Long,
    ownRecreation: DavDeviceOperation? = null
): DavCalendarKeptDocumentRecipe {
    val proof = davCalendarKeptProvenanceInventory(binding, request, inventory)
    val resourceId = request.snapshot.resourceId
    val review = reviewDavDeviceCalendarLocalResource(
        binding = binding,
        resourceId = resourceId,
        inventory = proof,
        originals = originals,
        retainedEchoIds = request.retainedEchoIds.toSet(),
        detachedReview = true,
        ownRecreation = ownRecreation
    )
    val events = projectDavDeviceCalendarDocument(
        document = before,
        ownAddresses = request.snapshot.participants,
        schemaVersion = request.snapshot.schemaVersion
    )
    val remote = davCalendarKeptRemoteFrames(binding, inventory, events)
    // Every local frame must carry an _id; one without it fails the whole recipe.
    val ids = request.snapshot.localFrames.mapValues { (_, frame) ->
        requireNotNull(decodeDavCalendarKeptFrame(frame).values["_id"])
    }
    val frames = ids.mapValues { (_, id) ->
        davCalendarKeptFrame(inventory, inventory.events.single { it.id.toString() == id })
    }
    // The union, so a key present on only the remote or the local side still gets its change
    // units.
    val keys = frames.keys + remote.keys
    val units = keys.associateWith { key ->
        davCalendarKeptMemberChanges(remote[key], frames[key]).mapTo(mutableSetOf(), ::davCalendarKeptUnit)
    }
    return prepareDavCalendarKeptDocumentRecipe(
        binding = binding,
        request = request,
        inventory = inventory,
        before = before,
        events = events,
        nativeProviderIds = ids,
        nativeUnits = units,
        // The local choice takes nothing from the server side.
        remoteUnits = keys.associateWith { emptySet<String>() },
        review = review,
        revisionEpochMillis = revisionEpochMillis,
        schemaVersion = request.snapshot.schemaVersion,
    )
}

suspend fun validateDavCalendarReconnectUpdateRecipe(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    p: DavDeviceCalendarPushPayload,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments
) {
    // Unlike the predicates above, a failed check here throws.
    require(davCalendarReconnectUpdateCanWrite(binding, operation))
    val request = binding.calendarKeeps.single { it.id == p.keepRequestId }
    // The recipe is rebuilt against the binding as it was before this operation was queued.
    val view = binding.copy(operations = binding.operations.filterNot { it.id == operation.id })
    val recipe = prepareDavCalendarLocalChoiceRecipe(
        view,
        request,
        inventory,
        originals.load(p.previous),
        originals,
        p.revisionEpochMillis
    )
    val text = if (p.reply == null) {
        // Without a reply, any participation edit means the stored payload no longer fits.
        require(recipe.participationEdits.isEmpty())
        recipe.text
    } else {
        val scheduled = prepareDavCalendarReplyScheduling(
            recipe.text,
            p.previous.interpretationTimeZone,
            p.reply.agent == DavCalendarReplyAgent.SERVER
        )
        require(
            scheduled.agent == p.reply.agent &&
                recipe.participationEdits == p.reply.edits
        )
        scheduled.text
    }
    // The rebuilt recipe must reproduce every stored part of the payload exactly, including the
    // proposed text.
    require(
        recipe.nativeBefore == p.keptBefore &&
            recipe.nativeTargets == p.keptTargets &&
            recipe.nativeCreates == p.keptCreates &&
            recipe.fields == p.nativeFields &&
            text == originals.load(p.proposed).text
    )
}
