package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

class DavDeviceCalendarPushExecutor(private val calendarPush: DavDeviceCalendarPush) : DavDeviceExecutor {
    private fun payload(binding: DavDeviceBinding, op: DavDeviceOperation): DavDeviceCalendarPushPayload {
        // Only dispatching upserts for this device are accepted, and only when they come from a
        // user change or a reconnect update.
        require(binding.source.deviceKey == calendarPush.deviceKey &&
            op in binding.operations &&
            op.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            (op.origin == DavDeviceOperationOrigin.USER_CHANGE || davCalendarReconnectUpdateOperation(binding, op)) &&
            op.state == DavDeviceOperationState.DISPATCHING)
        val value = DavDeviceCalendarPushPayload.decode(op.payloadReference)
        require(value.source == binding.source &&
            value.result == null &&
            op.entityKey == davCalendarResourceKey(value.resourceId) &&
            calendarMailEtagIdentity(op.expectedRemoteVersion) != null &&
            op.expectedProviderVersion.isNotBlank())
        val mappings = binding.mappings.filter { it.resourceId == value.resourceId }
        // A kept-request push needs a matching kept request on the binding; any other push needs
        // every mapping of the resource to still hold the previous original and remote etag.
        if (value.keepRequestId.isNotEmpty())
            require(davCalendarKeptPushRequest(binding, op) != null)
        else require(mappings.isNotEmpty() && mappings.all {
            it.original == value.previous &&
                calendarMailEtagIdentity(it.remoteVersion) == calendarMailEtagIdentity(op.expectedRemoteVersion)
        })
        if (value.nativeFrames.isNotEmpty()) {
            if (value.keepRequestId.isEmpty()) {
                // The captured frames must cover exactly the mapped occurrences, minus removals, plus additions.
                require(value.nativeFrames.keys == mappings.map { it.entityKey }.toSet() - value.nativeRemovals.keys + value.nativeAdditions)
                require(value.nativeRemovals.all { (entityKey, removal) -> mappings.singleOrNull { it.entityKey == entityKey } == removal.mapping })
                davCalendarPushOccurrenceRows(binding, value)
            } else require(value.nativeFrames.keys == value.keptBefore.keys)
            value.nativeFrames.forEach { (entityKey, encoded) ->
                val frame = DavDeviceCalendarNativeBaseline.decode(encoded)
                // Kept-row pushes are checked against the frames captured before the transfer.
                val identity = if (value.keepRequestId.isEmpty()) {
                    // Added occurrences have no mapped baseline to compare with, so they skip the
                    // identity check.
                    if (entityKey in value.nativeAdditions) return@forEach
                    val mapping = mappings.singleOrNull { it.entityKey == entityKey } ?: return@forEach
                    DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection).event.values
                } else decodeDavCalendarKeptFrame(value.keptBefore.getValue(entityKey)).values
                // Each frame must keep the same native event id and identity fields as its
                // baseline or kept frame.
                require(frame.event.id.toString() == identity["_id"] &&
                    davCalendarNativeIdentityFields.all { frame.event[it] == identity[it] })
            }
        }
        return value
    }

    private fun samePrincipal(value: DavDeviceCalendarPushPayload, identity: CalendarPrincipalIdentity): Boolean =
        identity.principalUrl == value.principalUrl &&
            identity.mailboxAddresses.map { it.lowercase() }.toSet() ==
            value.participantAddresses.map { it.lowercase() }.toSet()

    override suspend fun execute(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceReceipt {
        val value = payload(binding, operation)
        val remote = calendarPush.remote(binding, operation)
        val documents = calendarPush.originals
        val before: CalendarOriginalDocument
        val proposed: CalendarOriginalDocument
        try {
            val principal = remote.principal()
            // Rights are checked by principal identity and by the collection being a writable
            // calendar; a null flag counts as not allowed.
            if (!samePrincipal(value, principal) || principal.collectionIsCalendar != true || principal.collectionWritable != true)
                return DavDeviceReceipt.NotApplied("device.calendar.push_rights")
            val contents = calendarPush.contents
            val inventory = contents.inventory(binding)
            // The device inventory revision must still equal the provider version captured with
            // the operation, or nothing is sent.
            if (inventory.revision != operation.expectedProviderVersion)
                return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
            val observedFrames = if (value.nativeFrames.isEmpty()) mapOf() else {
                if (value.keepRequestId.isNotEmpty()) captureDavCalendarKeptOperationFrames(value.keptBefore, inventory)
                else captureDavCalendarMappedFrames(binding, value.resourceId, inventory, davCalendarPushOccurrenceRows(binding, value), value.nativeRemovals.keys)
            }
            // Removals are rechecked against the live inventory: a missing event matches only a
            // null removal frame, and a present one must be marked deleted with the same frame.
            if (observedFrames != value.nativeFrames || value.nativeRemovals.any { (_, removal) ->
                    val now = inventory.events.singleOrNull { it.id.toString() == removal.mapping.providerId }
                    if (now == null) removal.nativeFrame != null else now["deleted"] != "1" || davCalendarOccurrenceRemovalFrame(inventory, now) != removal.nativeFrame
                })
                return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
            before = documents.load(value.previous)
            proposed = documents.load(value.proposed)
            // The proposed document must project for the participants before anything is sent.
            projectDavDeviceCalendarDocument(proposed, value.participantAddresses)
            // The operation being executed is removed from the copy so the preparation steps do
            // not count it as a competing pending change.
            val reviewBinding = binding.copy(operations = binding.operations.filterNot { it.id == operation.id })
            if (value.reply != null && value.keepRequestId.isEmpty()) {
                val prepared = prepareDavDeviceCalendarOriginalUpdate(reviewBinding, value.resourceId, inventory, documents, value.reply.revisionEpochMillis)
                    ?: return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
                // The reply is recomputed from the freshly prepared text, and any difference from
                // the captured reply, edits or native fields means the device changed since
                // capture.
                val recomputed = prepareDavCalendarReplyScheduling(prepared.text, value.previous.interpretationTimeZone, value.reply.agent == DavCalendarReplyAgent.SERVER)
                if (prepared.participationEdits != value.reply.edits ||
                    prepared.nativeFields != value.nativeFields ||
                    recomputed.agent != value.reply.agent ||
                    recomputed.text != proposed.text)
                    return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
            }
            if (value.keepRequestId.isNotEmpty()) {
                if (value.reviewParentId.isNotEmpty()) {
                    // Reconnect updates are checked against their recipe instead of a kept transfer.
                    validateDavCalendarReconnectUpdateRecipe(binding, operation, value, inventory, documents)
                } else {
                    val transfer = prepareDavDeviceCalendarKeptTransfer(reviewBinding, value.keepRequestId, inventory,
                        CalDavResource(value.resourceId, operation.expectedRemoteVersion, before.text), value.previous, documents, value.revisionEpochMillis)
                    // Without a reply the outgoing transfer text is compared directly; with one it
                    // is rescheduled first, and a changed agent or edits leave it null so the
                    // comparison fails.
                    val transferred = transfer.outgoing?.let { outgoing ->
                        if (value.reply == null) outgoing.text else prepareDavCalendarReplyScheduling(
                            outgoing.text, value.previous.interpretationTimeZone, value.reply.agent == DavCalendarReplyAgent.SERVER
                        ).takeIf { it.agent == value.reply.agent && outgoing.participationEdits == value.reply.edits }?.text
                    }
                    if (transfer.requestVersion != value.keepRequestVersion || transfer.outgoing == null ||
                        transferred != proposed.text || transfer.outgoing.nativeFields != value.nativeFields ||
                        transfer.nativeBefore != value.keptBefore || transfer.nativeTargets != value.keptTargets ||
                        transfer.nativeCreates != value.keptCreates)
                        return DavDeviceReceipt.NotApplied("device.calendar.kept_transfer_changed")
                }
            }
            // Only client-agent replies are prepared here, after every check has passed.
            value.reply?.takeIf { it.agent == DavCalendarReplyAgent.CLIENT }?.let {
                prepareDavCalendarDeviceReply(it, proposed, value.participantAddresses, value.schemaVersion, operation.id)
            }
        } catch (_: DavDeviceBindingChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (_: DavDeviceCalendarSourceChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (failure: CancellationException) {
            // Cancellation is rethrown before the generic Exception handler so a cancelled
            // coroutine is never turned into a NotApplied receipt.
            throw failure
        } catch (failure: Exception) {
            // A failure while preparing a reply becomes NotApplied only when the payload carries a
            // reply; otherwise it propagates to the caller.
            if (value.reply != null)
                return DavDeviceReceipt.NotApplied("device.calendar.sync_unavailable")
            throw failure
        }
        // The replace is outside the earlier try, so only push rejections and remote import
        // changes become NotApplied; other failures propagate.
        val stored = try {
            remote.replace(
                CalDavResource(value.resourceId, operation.expectedRemoteVersion, before.text),
                proposed.text, value.previous.interpretationTimeZone,
                { requireDavDeviceCalendarStoredVersion(calendarPush, binding, operation) }
            )
        } catch (failure: DavDeviceCalendarPushRejected) {
            return DavDeviceReceipt.NotApplied(failure.reasonKey)
        } catch (_: CalendarMailImportChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.remote_changed")
        }
        // A stored resource that does not match the proposed document is an error here, while
        // inspect returns null for the same case.
        return observed(value, stored) ?: error("device.calendar.push_readback_changed")
    }

    override suspend fun inspect(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceReceipt? {
        val value = payload(binding, operation)
        val remote = calendarPush.remote(binding, operation)
        // A changed principal gives null, meaning nothing can be concluded yet.
        if (!samePrincipal(value, remote.principal())) return null
        return remote.read(value.resourceId, value.previous.interpretationTimeZone)?.let { observed(value, it) }
    }

    // Checks the stored resource against the proposed document and publishes it as the new baseline;
    // null when the readback does not match.
    private suspend fun observed(
        value: DavDeviceCalendarPushPayload,
        stored: CalDavResource,
    ): DavDeviceReceipt? {
        validateDavDeviceCalendarResource(stored)
        // The stored href must name the same collection member as the payload resource.
        require(davDeviceCalendarMemberIdentity(value.source.collectionId, stored.href) ==
            davDeviceCalendarMemberIdentity(value.source.collectionId, value.resourceId))
        val documents = calendarPush.originals
        if (!davCalendarOriginalReadbackMatches(documents.load(value.proposed), stored.icalendar, value.participantAddresses)) return null
        // The baseline is published only after the readback matches the proposed document.
        val readback = documents.publish(stored.icalendar, value.proposed)
        return DavDeviceReceipt.CalendarResourcePushed(
            resourceId = value.resourceId,
            original = readback.reference,
            remoteVersion = stored.etag,
        )
    }
}
