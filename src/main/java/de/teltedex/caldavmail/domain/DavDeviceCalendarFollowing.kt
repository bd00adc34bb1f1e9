/*
 * Starts and drives the push of a device-side calendar edit back to the DAV server as a
 * "following" operation whose phase is stored in an encoded payload on the binding. `start` checks
 * that the binding is active for this device, observes a local split, and confirms push rights and
 * the server resource against the stored original. It then has the transport prepare a new
 * operation and passes it to `resume`. `resume` is a bounded state machine: each pass re-reads the
 * binding and decodes the operation's phase, then steps the transport or the native claim. It
 * stops when a phase is terminal or a step makes no progress. The two top-level functions classify
 * following operations by that same payload phase.
 */
package de.teltedex.caldavmail.domain



/**
 * True only for a PUSH_FOLLOWING operation of this binding's source that is either SUSPENDED at
 * READY or NOT_APPLIED after REJECTED or COMPENSATED. A payload that fails to decode, or any other
 * exception, yields false.
 */
internal fun davCalendarFollowingInactive(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean =
    op.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
        runCatching {
            val p = DavCalendarFollowingPayload.decode(op.payloadReference)
            p.intent.source == binding.source &&
                (
                    (
                        op.state == DavDeviceOperationState.SUSPENDED &&
                            p.phase == DavCalendarFollowingPhase.READY
                    ) || (
                        op.state == DavDeviceOperationState.NOT_APPLIED &&
                            p.phase in setOf(
                                DavCalendarFollowingPhase.REJECTED,
                                DavCalendarFollowingPhase.COMPENSATED,
                            )
                    )
                )
        }.getOrDefault(false)

/**
 * Unlike the function above, a decode failure here throws. For example, a payload at
 * CLAIM_REJECTED gives "device.calendar.native_confirmation_pending".
 */
internal fun davCalendarFollowingPendingReason(op: DavDeviceOperation): String =
    when (DavCalendarFollowingPayload.decode(op.payloadReference).phase) {
        DavCalendarFollowingPhase.CREATED,
        DavCalendarFollowingPhase.UPDATE_REJECTED,
        -> "device.calendar.following_compensation_pending"
        DavCalendarFollowingPhase.UPDATED,
        DavCalendarFollowingPhase.CLAIM_REJECTED,
        -> "device.calendar.native_confirmation_pending"
        else -> "device.calendar.unknown_outcome"
    }

class DavDeviceCalendarFollowing(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    native: DavDeviceCalendarNativeTransactions,
    remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote?)? = null,
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity = ::readDefaultDavCalendarPrincipal,
) {
    /**
     * The remote is built lazily per binding and operation. `remoteFactory` is used when given and
     * non-null, otherwise `source.remote(binding.id, operation)`.
     */
    val transport = DavDeviceCalendarFollowingTransport(
        bindings, device, originals, contents,
        lazyRemote = { binding, operation -> remoteFactory?.invoke(binding, operation) ?: source.remote(binding.id, operation) },
    )
    /**
     * Handles the native acknowledgement phases, from UPDATED through CLAIM_REJECTED, in `resume`.
     */
    private val claim = DavDeviceCalendarFollowingNative(bindings, device, originals, contents, native)

    suspend fun start(
        id: String,
        generation: Long,
        resourceId: String,
        keepRequestId: String = "",
    ): DavCalendarFollowingResult? {
        // A missing binding, a binding of another device, a different generation or a phase other
        // than ACTIVE throws `IllegalArgumentException`.
        val binding = requireNotNull(bindings.get(id))
        require(
            binding.source.deviceKey == device &&
                binding.generation == generation &&
                binding.phase == DavDevicePhase.ACTIVE
        )
        // A DAV_TO_DEVICE binding never pushes device edits, so nothing is started.
        if (binding.direction == DavDeviceDirection.DAV_TO_DEVICE) return null
        val inventory = contents.inventory(binding)
        // An empty `keepRequestId` means no keep request. A non-empty id must match exactly one
        // keep, or `single` throws.
        val keepRequest = keepRequestId.takeIf(String::isNotEmpty)?.let { requestId ->
            binding.calendarKeeps.single { it.id == requestId }
        }
        val observed = if (keepRequest != null) {
            observeDavCalendarKeptFollowingSplit(binding, keepRequest, inventory)
        } else {
            // Without a keep request, the observer receives each reviewed event's baseline keyed
            // by its mapping entity key. `associate` keeps the last event for a repeated key.
            val review = reviewDavDeviceCalendarLocalResource(
                binding,
                resourceId,
                inventory,
                originals,
            )
            observeDavCalendarFollowingSplit(
                binding,
                resourceId,
                review.events.associate { it.mapping.entityKey to it.baseline.event },
                inventory,
            )
        } ?: return null
        // If no split was observed, `start` has already returned null, so rights are read only
        // when there is something to push.
        val identity = source.identity(id, generation, principalReader)
        if (!identity.permits(binding.direction)) {
            return DavCalendarFollowingResult.Pending("device.calendar.push_rights")
        }
        val inventorySnapshot = source.inventory(id, generation)
        val key = davDeviceCalendarMemberIdentity(binding.source.collectionId, resourceId)
        // Resources are matched by member identity, not by raw href, and the match is given
        // `resourceId` as its href. No match, or more than one match, means the remote changed.
        val server = inventorySnapshot.resources
            .singleOrNull { davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href) == key }
            ?.copy(href = resourceId)
            ?: return DavCalendarFollowingResult.Pending("device.calendar.remote_changed")
        // With a keep request, the expected original is reused when its text equals the server's
        // calendar text. Otherwise the server text is published and the new reference is used.
        val serverOriginal = if (keepRequest != null) {
            val expected = keepRequest.snapshot.remoteOriginal
            val current = originals.load(expected)
            if (current.text == server.icalendar) {
                expected
            } else {
                originals.publish(server.icalendar, expected).reference
            }
        } else {
            // Without a keep request, a confirmed source must exist. Both the etag identity and
            // the equivalence of the stored original to the server text must hold, or the result
            // is `remote_changed`.
            val active = requireNotNull(davCalendarConfirmedSource(binding, resourceId))
            if (calendarMailEtagIdentity(active.remoteVersion) !=
                calendarMailEtagIdentity(server.etag)
            ) {
                return DavCalendarFollowingResult.Pending("device.calendar.remote_changed")
            }
            val current = originals.load(active.original)
            if (!davCalendarOriginalEquivalent(current.text, server.icalendar)) {
                return DavCalendarFollowingResult.Pending("device.calendar.remote_changed")
            }
            active.original
        }
        // Both snapshots are revalidated after every comparison and right before the operation is
        // prepared.
        identity.revalidate()
        inventorySnapshot.revalidate()
        // One fresh id feeds both the creation resource id and the prefixed value passed with it.
        val creationId = newCalendarRecordId()
        val operationId = try {
            transport.prepare(
                id,
                resourceId,
                davCalendarCreationResourceId(
                    binding.source.collectionId,
                    creationId,
                ),
                "morga-device-$creationId",
                davCalendarEditRevisionMillis(),
                identity.principal,
                keepRequestId,
                keepRequest?.let { DavCalendarFollowingServerOriginal(server, serverOriginal) },
            )
        } catch (error: DavDeviceCalendarProjectionUnsupported) {
            // The prepare failures become `Pending` results whose reason ends with the error's
            // code.
            return DavCalendarFollowingResult.Pending(
                "device.calendar.projection.${error.code}",
            )
        } catch (error: DavDeviceCalendarOriginalUpdateUnsupported) {
            return DavCalendarFollowingResult.Pending(
                "device.calendar.original_update.${error.code}",
            )
        }
        return resume(id, operationId)
    }

    /**
     * Runs at most 8 passes. Each pass that does not return falls through to the next pass, which
     * re-reads the binding, so one call can move through several phases.
     */
    suspend fun resume(
        id: String,
        operationId: String,
    ): DavCalendarFollowingResult? {
        repeat(8) {
            requireNotNull(bindings.get(id)).let { binding ->
                require(binding.source.deviceKey == device)
                // `single` throws if the operation id is missing or duplicated.
                val operation = binding.operations.single { it.id == operationId }
                val payload = DavCalendarFollowingPayload.decode(operation.payloadReference)
                when (payload.phase) {
                    DavCalendarFollowingPhase.CLAIMED -> {
                        return DavCalendarFollowingResult.Completed(operationId)
                    }
                    DavCalendarFollowingPhase.REJECTED,
                    DavCalendarFollowingPhase.COMPENSATED,
                    -> return DavCalendarFollowingResult.NotApplied(
                        payload.reason,
                        operationId,
                    )
                    // A READY operation that was SUSPENDED is reported as not applied instead of
                    // advanced.
                    DavCalendarFollowingPhase.READY -> {
                        if (operation.state == DavDeviceOperationState.SUSPENDED) {
                            return DavCalendarFollowingResult.NotApplied(
                                "device.calendar.source_changed",
                                operationId,
                            )
                        }
                        transport.advance(id, operationId)
                    }
                    DavCalendarFollowingPhase.CREATING,
                    DavCalendarFollowingPhase.UPDATING,
                    DavCalendarFollowingPhase.COMPENSATING,
                    -> if (transport.inspect(id, operationId) == payload.phase) {
                        return DavCalendarFollowingResult.Pending(
                            "device.calendar.unknown_outcome",
                            operationId,
                        )
                    }
                    DavCalendarFollowingPhase.CREATED -> {
                        // CREATED advances only while the binding is still ACTIVE, has the
                        // operation's generation and allows device-to-DAV pushes. Otherwise the
                        // transport abandons it and the next pass reads the resulting phase.
                        if (
                            binding.phase == DavDevicePhase.ACTIVE &&
                            binding.generation == operation.generation &&
                            binding.direction != DavDeviceDirection.DAV_TO_DEVICE
                        ) {
                            // If advancing returns the same phase, no progress was made, so
                            // compensation is reported as pending.
                            if (transport.advance(id, operationId) == payload.phase) {
                                return DavCalendarFollowingResult.Pending(
                                    "device.calendar.following_compensation_pending",
                                    operationId,
                                )
                            }
                        } else {
                            transport.abandonUnstarted(id, operationId)
                        }
                    }
                    DavCalendarFollowingPhase.UPDATE_REJECTED -> {
                        if (transport.advance(id, operationId) == payload.phase) {
                            return DavCalendarFollowingResult.Pending(
                                "device.calendar.following_compensation_pending",
                                operationId,
                            )
                        }
                    }
                    DavCalendarFollowingPhase.UPDATED,
                    DavCalendarFollowingPhase.CLAIMING,
                    DavCalendarFollowingPhase.CLAIM_REJECTED,
                    -> if (!claim.acknowledge(id, operationId)) {
                        // When the native claim is not acknowledged, the operation is re-read so
                        // the reason reflects its current phase. For example, if it is still
                        // UPDATED, the result is `native_confirmation_pending`.
                        val after = requireNotNull(bindings.get(id)).operations.single { it.id == operationId }
                        return DavCalendarFollowingResult.Pending(
                            davCalendarFollowingPendingReason(after),
                            operationId,
                        )
                    }
                }
            }
        }
        // Reached only when all 8 passes ended without a terminal or non-progress result.
        return DavCalendarFollowingResult.Pending(
            "device.calendar.unknown_outcome",
            operationId,
        )
    }
}
