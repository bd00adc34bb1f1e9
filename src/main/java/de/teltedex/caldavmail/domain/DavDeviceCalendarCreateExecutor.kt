/*
 * Pushes a calendar resource created on the device to a CalDAV remote and reports the outcome as a
 * receipt. execute re-validates the operation and its payload, then checks the remote principal
 * and collection rights. It also checks that the local revision, calendar signature and captured
 * frames still match the payload. Only after projection or recreation checks does it upload,
 * re-reading the inventory during the upload. observed compares the readback with the proposed
 * original and publishes it; inspect reuses observed to recover an earlier attempt's result.
 */
package de.teltedex.caldavmail.domain



/** Uses the factory's remote when it yields one, otherwise the source reader's remote for the binding id. */
internal suspend fun runDavDeviceCalendarCreateExecutor(
    source: DavDeviceCalendarSourceReader,
    remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote?)?,
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): DavDeviceCalendarRemote? = remoteFactory?.invoke(binding, operation) ?: source.remote(binding.id, operation)

/**
 * Each call asks the remote function for a fresh remote for the binding and operation; originals
 * loads and publishes the iCalendar documents the payload points to.
 */
public class DavDeviceCalendarCreateExecutor(
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private val remote: suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote,
) : DavDeviceExecutor {
    private fun DavDeviceBinding.payload(operation: DavDeviceOperation): DavDeviceCalendarCreatePayload {
        // Only dispatching PUSH_CREATE operations pass, and they must still be in the binding with
        // no expected remote version. Besides user changes, only recreation or reconnect creates
        // qualify, and any other input throws instead of giving a receipt.
        require(
            (operation.kind == DavDeviceOperationKind.PUSH_CREATE &&
                (operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                    davCalendarRecreationOperation(
                        binding = this,
                        op = operation,
                    ) ||
                    davCalendarReconnectCreateOperation(
                        binding = this,
                        op = operation,
                    )) &&
                operation.state == DavDeviceOperationState.DISPATCHING &&
                operation in operations &&
                operation.expectedRemoteVersion.isEmpty()),
        )
        val payload = DavDeviceCalendarCreatePayload.decode(operation.payloadReference)
        // The payload must belong to this binding's source, carry no result yet and target the
        // same resource key as the operation.
        require(
            payload.source == source &&
                payload.result == null &&
                operation.entityKey == davCalendarResourceKey(payload.resourceId) &&
                davCalendarCreateMappingPermitted(
                    binding = this,
                    op = operation,
                    p = payload,
                ),
        )
        return payload
    }

    // Addresses are compared as lowercase sets, so order and duplicates don't matter: [A@x, a@x]
    // matches [a@x].
    private fun samePrincipal(
        payload: DavDeviceCalendarCreatePayload,
        identity: CalendarPrincipalIdentity,
    ): Boolean = payload.principalUrl == identity.principalUrl &&
        payload.participantAddresses.map { it.lowercase() }.toSet() ==
        identity.mailboxAddresses.map { it.lowercase() }.toSet()

    override suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        val payload = binding.payload(operation)
        val remote = remote(binding, operation)
        val identity = remote.principal()
        // The rights flags are compared with != true, so a null calendar or writable flag also
        // refuses the push.
        if (
            !samePrincipal(payload, identity) ||
            identity.collectionIsCalendar != true ||
            identity.collectionWritable != true
        ) return DavDeviceReceipt.NotApplied("device.calendar.push_rights")
        val local = contents.inventory(binding)
        // Any difference in revision, calendar signature or the frames recaptured for the
        // payload's ids means the device changed since planning, so nothing is uploaded.
        if (
            local.revision != operation.expectedProviderVersion ||
            local.calendar.encode() != payload.calendarSignature ||
            (if (payload.recreation == null) {
                captureDavCalendarCreateFrames(
                    inventory = local,
                    ids = payload.nativeFrames.keys,
                )
            } else {
                captureDavCalendarRecreationFrames(
                    inventory = local,
                    ids = payload.nativeFrames.keys,
                )
            }) != payload.nativeFrames
        ) return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
        val proposed = originals.load(payload.proposed)
        val projected = projectDavDeviceCalendarDocument(
            document = proposed,
            ownAddresses = payload.participantAddresses,
        )
        // Plain creates must map to component rows and recreations must match their recipe. An
        // unsupported projection becomes a NotApplied receipt keyed by its code instead of
        // escaping as an exception.
        try {
            if (payload.recreation == null) {
                davCalendarCreateComponentRows(
                    binding = binding,
                    p = payload,
                    projected = projected,
                    calendar = local.calendar,
                )
            } else {
                validateDavCalendarRecreationRecipe(
                    binding = binding,
                    operation = operation,
                    p = payload,
                    inventory = local,
                    originals = originals,
                )
            }
        } catch (unsupported: DavDeviceCalendarProjectionUnsupported) {
            return DavDeviceReceipt.NotApplied(
                "device.calendar.projection.${unsupported.code}",
            )
        }
        val created = try {
            // Aborts the upload when the device calendar changed in the meantime.
            remote.create(payload.resourceId, proposed.text, payload.proposed.interpretationTimeZone) {
                // The check runs inside create; a revision change throws, and the catch below
                // turns it into NotApplied.
                if (contents.inventory(binding).revision != operation.expectedProviderVersion) {
                    throw DavDeviceCalendarPushRejected("device.calendar.version_changed")
                }
            }
        } catch (rejected: DavDeviceCalendarPushRejected) {
            return DavDeviceReceipt.NotApplied(rejected.reasonKey)
        } catch (_: CalendarMailImportChanged) {
            return DavDeviceReceipt.NotApplied(
                "device.calendar.remote_changed",
            )
        }
        // A resource that was created but reads back differently from the proposal throws here
        // instead of returning NotApplied.
        return checkNotNull(observed(payload = payload, received = created)) {
            "device.calendar.push_readback_changed"
        }
    }

    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt? {
        val payload = binding.payload(operation)
        val remote = remote(binding, operation)
        // A different principal gives null, as do a missing resource and a readback mismatch, so
        // the caller learns of no creation.
        if (!samePrincipal(payload, remote.principal())) return null
        return remote.readOrNull(payload.resourceId, payload.proposed.interpretationTimeZone)
            ?.let { observed(payload, it) }
    }

    private suspend fun observed(
        payload: DavDeviceCalendarCreatePayload,
        received: CalDavResource,
    ): DavDeviceReceipt? {
        validateDavDeviceCalendarResource(received)
        // The received href and the payload's resource id must resolve to the same collection
        // member.
        require(
            davDeviceCalendarMemberIdentity(payload.source.collectionId, received.href) ==
                davDeviceCalendarMemberIdentity(payload.source.collectionId, payload.resourceId),
        )
        val proposed = originals.load(payload.proposed)
        if (!davCalendarOriginalReadbackMatches(
                proposed = proposed,
                received = received.icalendar,
                participants = payload.participantAddresses,
            )
        ) return null
        // Publishing the received text with the proposal as previous gives the reference kept in
        // the receipt beside the etag.
        val acknowledgement = originals.publish(
            text = received.icalendar,
            previous = payload.proposed,
        )
        return DavDeviceReceipt.CalendarResourceCreated(
            resourceId = payload.resourceId,
            original = acknowledgement.reference,
            remoteVersion = received.etag,
        )
    }
}
