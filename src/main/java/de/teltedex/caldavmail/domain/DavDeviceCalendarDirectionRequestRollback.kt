/*
 * Builds a rollback for a confirmed calendar direction switch. It checks the switching binding's
 * confirmed operation and its payload, then the source (unless this is a reconnect), then the
 * provider contents. It then appends a new configure operation and writes the binding with its
 * direction and pending direction swapped.
 */
package de.teltedex.caldavmail.domain

suspend fun DavDeviceCalendarDirectionController.requestRollbackBinding(
    id: String,
    generation: Long
): DavDeviceBinding {
    val b = switching(id, generation)
    val parent = op(b)
    // Only a confirmed switch can be rolled back; require throws IllegalArgumentException
    // otherwise.
    require(parent.state == DavDeviceOperationState.CONFIRMED)
    val p =
        DavDeviceCalendarDirectionPayload.decode(
            parent.payloadReference
        )
    // Rejects a payload that is itself a rollback or that no longer matches the binding's source
    // and direction pair.
    require(
        p.rollbackOf.isEmpty() &&
            p.source == b.source &&
            p.previous == b.direction &&
            p.target ==
            b.pendingDirection &&
            p.principalUrl.isNotBlank()
    )
    owner(b)
    // Reconnects skip the source check; otherwise the source is checked again right before the write.
    var revalidateSource: suspend () -> Unit = {}
    // A fresh source read takes the remote revision from the source inventory, while a reconnect
    // reuses the revision the parent operation expected.
    val remoteRevision =
        if (p.reconnect == null) {
            val s = source.identity(id, generation, principalReader)
            if (
                !s.permits(p.previous) ||
                s.principal.principalUrl !=
                p.principalUrl
            ) {
                throw DavDeviceCalendarSourceChanged()
            }
            val r = source.inventory(id, generation)
            revalidateSource = {
                s.revalidate()
                r.revalidate()
            }
            r.revision
        } else {
            parent.expectedRemoteVersion
        }
    val inventory = contents.inventory(b)
    // The provider must still show the confirmed direction; otherwise the state changed after
    // review.
    if (
        !davCalendarDirectionObserved(
            b,
            parent,
            DavDeviceCalendarConfigurationState(
                inventory.calendar.values
            )
        )
    ) {
        throw DavDeviceCalendarDirectionReviewChanged()
    }
    val payload =
        DavDeviceCalendarDirectionPayload(
            b.source,
            p.target,
            p.previous,
            p.setup,
            inventory.calendar[
                "cal_sync3"
            ],
            p.principalUrl,
            parent.id,
            p.reconnect?.let {
                DavCalendarConnectionChange(
                    it.targetAccountKey,
                    it.previousAccountKey
                )
            }
        )
    val op =
        DavDeviceOperation(
            newCalendarRecordId(),
            generation + 1L,
            DavDeviceOperationKind.CONFIGURE_CALENDAR,
            DavDeviceOperationOrigin.ADMINISTRATION,
            payloadReference = payload.encode(),
            expectedRemoteVersion = remoteRevision,
            expectedProviderVersion = inventory.revision
        )
    revalidateSource()
    // Example: generation 4 and revision 9 give an operation and binding at generation 5 and
    // revision 10, with direction set to the old target and pendingDirection set to the old
    // previous.
    val l = b.revision + 1L
    return bindings.replace(
        b,
        b.copy(
            direction = p.target,
            generation = generation + 1L,
            revision = l,
            pendingDirection = p.previous,
            operations = b.operations + op,
        )
    )
}
