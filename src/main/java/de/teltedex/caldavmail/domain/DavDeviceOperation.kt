/*
 * DavDeviceOperation holds one persisted write intent for a device binding and decides whether the
 * binding's current state lets it be prepared or dispatched. Both public checks run the same
 * private eligibility test; canDispatch also rejects calendar connection reviews and contact
 * connection work. That test walks an ordered chain of early returns, hands special cases to
 * top-level calendar and contact rule functions, and ends with a decision by origin and kind.
 * encode and decode turn the nine fields into a CollectionFields string and back, in one fixed
 * order.
 */
package de.teltedex.caldavmail.domain

/** Durable write intent of a device binding. */
data class DavDeviceOperation(
    val id: String,
    val generation: Long,
    val kind: DavDeviceOperationKind,
    val origin: DavDeviceOperationOrigin,
    val entityKey: String = "",
    val payloadReference: String = "",
    val expectedRemoteVersion: String = "",
    val expectedProviderVersion: String = "",
    val state: DavDeviceOperationState = DavDeviceOperationState.PREPARED,
) {
    /**
     * Returns whether this operation may be dispatched.
     *
     * Calendar connection reviews and contact connection work are excluded here.
     */
    fun canDispatch(binding: DavDeviceBinding): Boolean =
        !isCalendarConnectionReview() && !isContactConnection() && eligible(binding)

    /** Returns whether durable state and ownership make this request legal to enter. */
    fun canPrepare(binding: DavDeviceBinding): Boolean = eligible(binding)

    /**
     * The order of checks matters, because an early return skips every later rule. For example, a
     * PUSH_FOLLOWING operation never reaches the entity-key, payload or provider checks.
     */
    private fun eligible(binding: DavDeviceBinding): Boolean {
        // A stale or already advanced operation is never eligible. For example, generation 3
        // against binding generation 4, or state DISPATCHING, returns false at once.
        if (generation != binding.generation || state != DavDeviceOperationState.PREPARED) return false
        if (isContactConnection()) {
            // This result is final for contact connection work, so the entity, payload, provider
            // and origin rules below never apply to it.
            return binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                binding.phase == DavDevicePhase.DETACHED && binding.contactSourceReleased
        }
        // An address-book operation waits while a contact replacement names it as parent.
        if (binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            binding.operations.any { it.contactReplacement()?.parentId == id }
        ) return false
        if (kind == DavDeviceOperationKind.PUSH_FOLLOWING) {
            // The following-rule result is returned as is; no container, entity, payload or origin
            // check below is applied to following pushes.
            return davCalendarFollowingCanStart(binding, this)
        }
        // Pending following work on a calendar may block other operations.
        if (binding.source.kind == DavDeviceKind.CALENDAR && davCalendarFollowingBlocksOperation(binding, this)) {
            return false
        }
        // Container kinds are exempt from the released-source, entity-key, provider and
        // kept-resource gates below. CONFIGURE_CALENDAR is grouped here but still needs a payload
        // at the next check.
        val container = kind in setOf(
            DavDeviceOperationKind.CREATE_CONTAINER,
            DavDeviceOperationKind.DELETE_CONTAINER,
            DavDeviceOperationKind.CONFIGURE_CALENDAR,
        )
        // After the contact source is released only container work continues.
        if (binding.contactSourceReleased && !container) return false
        // Every non-container operation must name its entity.
        if (!container && entityKey.isBlank()) return false
        // Both upsert kinds and calendar configuration carry a payload reference; a blank one
        // makes them ineligible before any origin rule runs.
        if (kind in setOf(
                DavDeviceOperationKind.PULL_UPSERT,
                DavDeviceOperationKind.PUSH_UPSERT,
                DavDeviceOperationKind.CONFIGURE_CALENDAR,
            ) && payloadReference.isBlank()
        ) return false
        // Non-container work needs a provider.
        if (!container && binding.provider == null) return false
        // An expected version of "*" on either side rejects any operation that reaches this point,
        // whatever its origin.
        if (expectedRemoteVersion == "*" || expectedProviderVersion == "*") return false
        // Contact source-editor pushes have their own start rule.
        if (
            binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            kind in setOf(DavDeviceOperationKind.PUSH_UPSERT, DavDeviceOperationKind.PUSH_DELETE) &&
            runCatching {
                // A payload that cannot be decoded counts as not a source-editor push, so the
                // operation falls through to the later rules instead of throwing.
                DavDeviceContactPushReference.decode(payloadReference).sourceEditor
            }.getOrDefault(false)
        ) return davDeviceContactSourceEditorCanStart(binding, this)
        // Contact pulls have their own start rule.
        if (binding.source.kind == DavDeviceKind.ADDRESS_BOOK && isContactPull(this)) {
            // A recognized contact pull returns this rule's answer and skips the kept, calendar
            // and origin checks below.
            return davDeviceContactPullCanStart(binding, this)
        }
        // Administrative contact pulls are acknowledgements.
        if (
            binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            kind in setOf(DavDeviceOperationKind.PULL_UPSERT, DavDeviceOperationKind.PULL_DELETE)
        ) return davDeviceContactAckCanStart(binding, this)
        // A kept calendar resource may only be written by kept push, kept delete
        // or recreation work.
        val keptFound = binding.calendarKeeps.any { entityKey == davCalendarResourceKey(it.snapshot.resourceId) }
        // Container work is exempt. Any other operation on a kept resource goes on only if at
        // least one of the four kept or recreation rules accepts it.
        if (keptFound && !container && !davCalendarKeptPushCanStart(binding, this) &&
            davCalendarKeptDeleteRequest(binding, this) == null &&
            davCalendarKeptPullDeleteRequest(binding, this) == null &&
            !davCalendarRecreationCanWrite(binding, this)
        ) return false
        // Calendar configuration waits until kept calendars are ready for the direction.
        if (!binding.keptCalendarReadyForDirection() &&
            kind == DavDeviceOperationKind.CONFIGURE_CALENDAR
        ) return false
        // Calendar configuration also waits until no create awaits its claim.
        if (kind == DavDeviceOperationKind.CONFIGURE_CALENDAR && davCalendarCreatesAwaitingClaim(binding).isNotEmpty()) return false
        // A pull retained by another request does not write.
        if (kind == DavDeviceOperationKind.PULL_UPSERT &&
            runCatching { DavDeviceCalendarWritePayload.decode(payloadReference).retainedByRequestId.isNotEmpty() }
                .getOrDefault(false)
        ) return false
        // A pull tied to a review parent must also pass the reconnect-import rule. A payload that
        // cannot be decoded counts as having no review parent.
        if (kind == DavDeviceOperationKind.PULL_UPSERT && runCatching { DavDeviceCalendarWritePayload.decode(payloadReference).reviewParentId.isNotEmpty() }.getOrDefault(false) &&
            !davCalendarReconnectImportCanStart(binding, this)
        ) return false
        // A tracking-only pull goes on only when it comes from a user change and the binding
        // recognizes it as a tracking request; any other origin rejects it.
        if (kind == DavDeviceOperationKind.PULL_UPSERT && runCatching { DavDeviceCalendarWritePayload.decode(payloadReference).trackingOnly }.getOrDefault(false) &&
            (origin != DavDeviceOperationOrigin.USER_CHANGE || !davCalendarTrackingRequest(binding, this))
        ) return false
        // The final decision depends on origin, then kind; every kind without its own branch gets
        // false.
        return when (origin) {
            // Seeding accepts only PULL_UPSERT, and only while the binding is in SEEDING and the
            // initial seed is not yet complete.
            DavDeviceOperationOrigin.INITIAL_SEED ->
                !binding.initialSeedComplete && binding.phase == DavDevicePhase.SEEDING &&
                    kind == DavDeviceOperationKind.PULL_UPSERT
            DavDeviceOperationOrigin.ADMINISTRATION -> when (kind) {
                // An administrative push upsert must pass both the reconnect-update rule and the
                // kept-push rule.
                DavDeviceOperationKind.PUSH_UPSERT ->
                    davCalendarReconnectUpdateCanWrite(binding, this) && davCalendarKeptPushCanStart(binding, this)
                // An administrative create needs either recreation or reconnect-create permission,
                // and in both cases the general create rule must also pass.
                DavDeviceOperationKind.PUSH_CREATE ->
                    (
                        davCalendarRecreationCanWrite(binding, this) ||
                            davCalendarReconnectCreateCanWrite(binding, this)
                    ) && davCalendarCreateCanStart(binding, this)
                // Administrative pulls apply only to seeded calendars in ACTIVE, STOPPING or
                // SWITCHING, and only when a create-claim parent exists or the reconnect import
                // may start.
                DavDeviceOperationKind.PULL_UPSERT ->
                    binding.source.kind == DavDeviceKind.CALENDAR && binding.initialSeedComplete &&
                        binding.phase in setOf(
                            DavDevicePhase.ACTIVE,
                            DavDevicePhase.STOPPING,
                            DavDevicePhase.SWITCHING,
                        ) &&
                        (
                            davCalendarCreateClaimParent(binding, this) != null ||
                                davCalendarReconnectImportCanStart(binding, this)
                            )
                // A container is created only during PREPARING and only while no provider is
                // attached yet.
                DavDeviceOperationKind.CREATE_CONTAINER ->
                    binding.phase == DavDevicePhase.PREPARING && binding.provider == null
                // A container is deleted only while the binding is stopping with the DELETE stop
                // action.
                DavDeviceOperationKind.DELETE_CONTAINER ->
                    binding.phase == DavDevicePhase.STOPPING &&
                        binding.stopAction == DavDeviceStopAction.DELETE
                DavDeviceOperationKind.CONFIGURE_CALENDAR ->
                    binding.source.kind == DavDeviceKind.CALENDAR && binding.provider != null &&
                        binding.phase == DavDevicePhase.SWITCHING && binding.initialSeedComplete &&
                        expectedProviderVersion.isNotBlank() && expectedRemoteVersion.isNotBlank() &&
                        binding.operations.none {
                            // && binds tighter than ||, so any other operation blocks
                            // configuration if it is a same-generation CONFIGURE_CALENDAR or is
                            // PREPARED or DISPATCHING at all. For example, another PREPARED
                            // PULL_UPSERT of an older generation still blocks it.
                            it.id != id && (
                                it.generation == generation &&
                                    it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR ||
                                    it.state in setOf(
                                        DavDeviceOperationState.PREPARED,
                                        DavDeviceOperationState.DISPATCHING,
                                    )
                            )
                        }
                else -> false
            }
            // User changes act only on an ACTIVE binding, and the sync direction then limits which
            // side may be written.
            DavDeviceOperationOrigin.USER_CHANGE -> binding.phase == DavDevicePhase.ACTIVE && when (kind) {
                // A binding that syncs DAV_TO_DEVICE only never pushes user edits.
                DavDeviceOperationKind.PUSH_UPSERT -> binding.direction != DavDeviceDirection.DAV_TO_DEVICE
                // A user create needs an empty expected remote version and a non-blank provider
                // version, then the general create rule.
                DavDeviceOperationKind.PUSH_CREATE -> binding.direction != DavDeviceDirection.DAV_TO_DEVICE &&
                    expectedRemoteVersion.isEmpty() && expectedProviderVersion.isNotBlank() && davCalendarCreateCanStart(binding, this)
                // A one-way DEVICE_TO_DAV binding still accepts a pull when it is an echo of a
                // known parent or a tracking request.
                DavDeviceOperationKind.PULL_UPSERT -> binding.direction != DavDeviceDirection.DEVICE_TO_DAV ||
                    (davCalendarEchoParent(binding, this) != null || davCalendarTrackingRequest(binding, this))
                // A pull delete must name the provider version it expects to remove.
                DavDeviceOperationKind.PULL_DELETE -> binding.direction != DavDeviceDirection.DEVICE_TO_DAV &&
                    expectedProviderVersion.isNotBlank() && expectedProviderVersion != "*"
                // A push delete must name the remote version it expects to remove.
                DavDeviceOperationKind.PUSH_DELETE -> binding.direction != DavDeviceDirection.DAV_TO_DEVICE &&
                    expectedRemoteVersion.isNotBlank() && expectedRemoteVersion != "*"
                else -> false
            }
        }
    }

    /**
     * The field order here defines the stored format and must match the indices used by decode.
     */
    fun encode(): String = CollectionFields.encode(*arrayOf(
        id,
        generation.toString(),
        kind.name,
        origin.name,
        entityKey,
        payloadReference,
        expectedRemoteVersion,
        expectedProviderVersion,
        state.name,
    ))

    companion object {
        fun decode(raw: String): DavDeviceOperation {
            // decode expects exactly the nine fields written by encode. A different count fails
            // the require, a non-numeric generation throws from toLong, and an unknown enum name
            // throws from valueOf.
            val f = CollectionFields.decode(raw)
            require(f.size == 9)
            return DavDeviceOperation(
                id = f[0],
                generation = f[1].toLong(),
                kind = DavDeviceOperationKind.valueOf(f[2]),
                origin = DavDeviceOperationOrigin.valueOf(f[3]),
                entityKey = f[4],
                payloadReference = f[5],
                expectedRemoteVersion = f[6],
                expectedProviderVersion = f[7],
                state = DavDeviceOperationState.valueOf(f[8]),
            )
        }
    }
}
