/*
 * Checks and encodes the state of calendar keeps on a DAV device binding. Guards decide whether a
 * binding may switch direction, and they rebuild the keeps expected after a switch. Transition
 * validators take a proposed before/after binding pair and return false unless only the allowed
 * fields changed. Frame helpers serialize kept event data through CollectionFields in one
 * canonical form, and a decoder rejects any input that does not re-encode to the same string. A
 * collector gathers every calendar original reference held by mappings, keeps and decoded
 * operation payloads.
 */
package de.teltedex.caldavmail.domain

/**
 * Lowercase hex in 8-4-4-4-12 groups with no anchors, so only whole-string matching such as
 * matches() rejects surrounding text.
 */
internal val keptUuid = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")

/**
 * Exactly 64 lowercase hex characters when matched against a whole string, with the same anchor
 * caveat as above.
 */
internal val keptHash = Regex("[a-f0-9]{64}")

internal fun DavDeviceBinding.keepsCalendarResource(resourceId: String): Boolean =
    calendarKeeps.any { it.snapshot.resourceId == resourceId }

/**
 * True only if every keep is CONFIRMED and its native step is absent, CONFIRMED, or a review step
 * left NOT_APPLIED; an empty keeps list gives true.
 */
internal fun DavDeviceBinding.keptCalendarReadyForDirection(): Boolean =
    calendarKeeps.all { keep ->
        keep.state == DavDeviceOperationState.CONFIRMED &&
            (keep.nativeStep == null || keep.nativeStep.state == DavDeviceOperationState.CONFIRMED ||
                keep.nativeStep.reviewStep && keep.nativeStep.state == DavDeviceOperationState.NOT_APPLIED)
    }

/**
 * Rebuilds each keep as it must look once the CONFIGURE_CALENDAR operation of the new generation
 * settles, moving its snapshot to after.generation and clearing nativeStep; any failed require or
 * single throws.
 */
internal fun davCalendarKeepsAfterDirection(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
): List<DavDeviceCalendarKeptRequest> {
    require(before.phase == DavDevicePhase.SWITCHING && before.keptCalendarReadyForDirection())
    // single throws unless exactly one CONFIGURE_CALENDAR operation belongs to the current
    // generation.
    val operation = after.operations.single {
        it.generation == after.generation &&
            it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR
    }
    val payload = DavDeviceCalendarDirectionPayload.decode(operation.payloadReference)
    require(after.phase == davCalendarDirectionCompletionPhase(operation))
    require(operation.state in setOf(
        DavDeviceOperationState.CONFIRMED,
        DavDeviceOperationState.SUSPENDED,
    ))
    // A CONFIRMED operation must leave the binding on the payload's target direction, while a
    // SUSPENDED one must roll it back to the previous direction.
    require(
        after.direction == if (operation.state == DavDeviceOperationState.CONFIRMED) {
            payload.target
        } else {
            payload.previous
        },
    )
    return before.calendarKeeps.map { keep ->
        val row = DavDeviceCalendarRow.of(decodeDavCalendarValues(keep.snapshot.calendarSignature))
        val signature = if (operation.state == DavDeviceOperationState.CONFIRMED) {
            // Map addition lets the right side win, so these three columns overwrite any values
            // already in the stored row.
            DavDeviceCalendarRow.of(row.values + mapOf(
                "calendar_access_level" to
                    payload.setup.access(after).toString(),
                "cal_sync2" to
                    payload.setup.token(after),
                "cal_sync3" to
                    davCalendarDirectionMarker(before, operation),
            )).encode()
        } else {
            // A suspended switch keeps the decoded values but still re-encodes them, so the
            // signature comes out in the row's canonical encoding.
            row.encode()
        }
        keep.copy(
            snapshot = keep.snapshot.copy(
                generation = after.generation,
                calendarSignature = signature,
            ),
            nativeStep = null,
        )
    }
}

/**
 * Accepts a direction-switch pair only if every check passes; runCatching turns any thrown require
 * or single failure into false.
 */
internal fun davCalendarKeptDirectionTransition(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
): Boolean = runCatching {
    // Identity, generation, mappings, provider and seed state must not change, the pending
    // direction must be cleared and the revision must rise by exactly one.
    require(
        before.calendarKeeps.isNotEmpty() &&
            before.source == after.source &&
            before.id == after.id &&
            before.generation == after.generation &&
            before.mappings == after.mappings &&
            before.provider == after.provider &&
            before.initialSeedComplete == after.initialSeedComplete &&
            before.nativeAccountName == after.nativeAccountName &&
            after.pendingDirection == null &&
            after.revision == before.revision + 1L,
    )
    require(after.calendarKeeps == davCalendarKeepsAfterDirection(before, after))
    val oldOperation = before.operations.single {
        it.generation == before.generation &&
            it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR
    }
    // The operation keeps its id, and the list comparison below also forbids adding, dropping or
    // reordering any other operation.
    val newOperation = after.operations.single { it.id == oldOperation.id }
    require(
        after.operations == before.operations.map {
            if (it.id == oldOperation.id) newOperation else it
        },
    )
    // The operation either stays identical or moves from PREPARED or NOT_APPLIED to SUSPENDED with
    // no other field changed.
    require(
        newOperation == oldOperation ||
            oldOperation.state in setOf(
                DavDeviceOperationState.PREPARED,
                DavDeviceOperationState.NOT_APPLIED,
            ) &&
            newOperation == oldOperation.copy(state = DavDeviceOperationState.SUSPENDED),
    )
    true
}.getOrDefault(false)

/**
 * Child rows are encoded and then sorted, so two frames that differ only in row order produce the
 * same string.
 */
internal fun encodeDavCalendarKeptFrame(frame: DavDeviceCalendarKeptFrame): String =
    CollectionFields.encode(
        "dav-calendar-kept-frame-v1",
        encodeDavCalendarValues(frame.values),
        *listOf(frame.attendees, frame.reminders, frame.properties).map { rows ->
            CollectionFields.encode(*rows.map(::encodeDavCalendarValues).sorted().toTypedArray())
        }.toTypedArray(),
    )

/**
 * Rejects input over the length cap, a wrong field count or tag, more than 100,000 rows in a list,
 * or rows carrying _id or event_id.
 */
internal fun decodeDavCalendarKeptFrame(raw: String): DavDeviceCalendarKeptFrame {
    require(raw.length <= 32_000_000)
    val fields = CollectionFields.decode(raw)
    require(fields.size == 5 && fields[0] == "dav-calendar-kept-frame-v1")
    fun rows(rawRows: String): List<Map<String, String?>> =
        CollectionFields.decode(rawRows).also {
            require(it.size <= 100_000)
        }.map(::decodeDavCalendarValues).also { decoded ->
            require(decoded.none {
                it.containsKey("_id") ||
                    it.containsKey("event_id")
            })
        }
    // The round-trip check accepts only the canonical encoding, so unsorted rows or a
    // non-canonical value encoding make decoding throw.
    return DavDeviceCalendarKeptFrame(
        values = decodeDavCalendarValues(fields[1]),
        attendees = rows(fields[2]),
        reminders = rows(fields[3]),
        properties = rows(fields[4]),
    ).also { require(encodeDavCalendarKeptFrame(it) == raw) }
}

/**
 * Entries are sorted by key so equal maps always encode to the same string.
 */
internal fun encodeDavCalendarKeptFrames(frames: Map<String, String>): String =
    CollectionFields.encode(
        *frames.entries.sortedBy(Map.Entry<String, String>::key)
            .map { entry ->
                CollectionFields.encode(entry.key, entry.value)
            }.toTypedArray(),
    )

internal fun decodeDavCalendarKeptFrames(raw: String): Map<String, String> {
    require(raw.length <= 32_000_000)
    val pairs = CollectionFields.decode(raw).map { encoded ->
        CollectionFields.decode(encoded).also { require(it.size == 2) }
    }
    // Duplicate keys are rejected here because associate would otherwise keep only the last pair
    // silently.
    require(pairs.map { it[0] }.distinct().size == pairs.size)
    return pairs.associate { it[0] to it[1] }
}

/**
 * Accepts a pair in which exactly one keep changes, and only in its state, versions or error key.
 */
internal fun davCalendarKeepStateTransition(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
): Boolean {
    if (before.calendarKeeps.size != after.calendarKeeps.size) return false
    // Copying after's operations and keeps into before isolates every other field, which must then
    // match with the revision raised by one.
    val nonCalendarFieldsUnchanged = after == before.copy(
        revision = before.revision + 1,
        operations = after.operations,
        calendarKeeps = after.calendarKeeps,
    )
    if (!nonCalendarFieldsUnchanged) return false
    val changed = before.calendarKeeps.zip(after.calendarKeeps).filter { (old, new) -> old != new }
    // No changed keep, or more than one, destructures to null and the pair is rejected.
    val (old, new) = changed.singleOrNull() ?: return false
    val compareStates = old.copy(
        state = new.state,
        nativeVersion = new.nativeVersion,
        confirmedVersion = new.confirmedVersion,
        errorKey = new.errorKey,
    )
    if (compareStates != new) return false
    // Only DISPATCHING to CONFIRMED may replace operations with the retained list, and a throw
    // there rejects the pair; every other move must leave operations untouched.
    val expectedOperations = if (
        new.state == DavDeviceOperationState.CONFIRMED &&
        old.state == DavDeviceOperationState.DISPATCHING
    ) {
        runCatching {
            davCalendarKeepRetainedOperations(before, old)
        }.getOrNull() ?: return false
    } else {
        before.operations
    }
    if (after.operations != expectedOperations) return false
    // DISPATCHING may start from PREPARED or NOT_APPLIED on an active or under-review binding
    // whose generation matches the snapshot. It may only end in CONFIRMED or NOT_APPLIED with the
    // native version unchanged.
    return when (new.state) {
        DavDeviceOperationState.DISPATCHING ->
            old.state in setOf(
                DavDeviceOperationState.PREPARED,
                DavDeviceOperationState.NOT_APPLIED,
            ) &&
                (
                    before.phase == DavDevicePhase.ACTIVE ||
                        before.calendarConnectionReview() != null
                ) &&
                before.generation == old.snapshot.generation
        DavDeviceOperationState.CONFIRMED,
        DavDeviceOperationState.NOT_APPLIED,
        -> old.state == DavDeviceOperationState.DISPATCHING &&
            new.nativeVersion == old.nativeVersion
        else -> false
    }
}

/**
 * Validates the binding first, then returns an empty set for non-calendar sources; for calendar
 * sources the set removes duplicate references.
 */
internal fun davDeviceCalendarOriginalReferences(
    binding: DavDeviceBinding,
): Set<CalendarOriginalReference> {
    val references = mutableSetOf<CalendarOriginalReference>()
    binding.validate()
    if (binding.source.kind != DavDeviceKind.CALENDAR) return references
    references += binding.mappings.mapNotNull { it.original }
    references += binding.calendarKeeps.map { keep -> keep.snapshot.remoteOriginal }
    references += binding.calendarKeeps.mapNotNull { keep -> keep.nativeStep?.checkpoint?.remoteOriginal }
    // Each payload is decoded from its reference, so a malformed payload throws out of this
    // function; kinds not listed add nothing.
    binding.operations.forEach { operation ->
        when (operation.kind) {
            DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED ->
                references += davCalendarUnmappedRetentionPayload(
                    binding,
                    operation,
                ).original.let(::listOfNotNull)
            DavDeviceOperationKind.PULL_UPSERT ->
                references += DavDeviceCalendarWritePayload.decode(
                    operation.payloadReference,
                ).original
            DavDeviceOperationKind.PULL_DELETE ->
                DavDeviceCalendarDeletePayload.decode(operation.payloadReference).let {
                    references += it.original
                    references += it.remoteOriginal
                }
            DavDeviceOperationKind.PUSH_CREATE ->
                DavDeviceCalendarCreatePayload.decode(operation.payloadReference).let {
                    references += it.proposed
                    it.result?.let(references::add)
                    it.recreation?.historical?.let(references::add)
                }
            DavDeviceOperationKind.PUSH_UPSERT ->
                DavDeviceCalendarPushPayload.decode(operation.payloadReference).let {
                    references += it.previous
                    references += it.proposed
                    it.result?.let(references::add)
                }
            DavDeviceOperationKind.PUSH_FOLLOWING ->
                DavCalendarFollowingPayload.decode(operation.payloadReference).let {
                    references += it.intent.previous
                    references += it.intent.oldProposed
                    references += it.intent.newProposed
                    references += it.intent.mappings.mapNotNull { mapping -> mapping.original }
                    it.newResult?.let(references::add)
                    it.oldResult?.let(references::add)
                }
            DavDeviceOperationKind.PUSH_DELETE ->
                DavDeviceCalendarPushDeletePayload.decode(operation.payloadReference).let {
                    references += it.native.original
                    references += it.remoteOriginal
                }
            else -> Unit
        }
    }
    return references
}
