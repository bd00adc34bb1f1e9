/*
 * Commits a reviewed calendar direction change only if the live binding and its data still match
 * the plan it was reviewed against. The binding must still be active, with the same generation,
 * revision and previous direction. The remote identity must permit the new direction, and both
 * inventories must still carry the reviewed revisions. Only then is the change stored, through one
 * replace of the binding it read.
 */
package de.teltedex.caldavmail.domain

/**
 * Re-checks the reviewed binding inside the direction barrier, then records a
 * CONFIGURE_CALENDAR operation and moves the binding to SWITCHING.
 */
internal class DavDeviceCalendarDirectionRequestBarrierBlock(private val plan: DavDeviceCalendarDirectionPlan,private val controller: DavDeviceCalendarDirectionController) {
    suspend operator fun invoke(): DavDeviceBinding {
        val current = controller.bindings.get(plan.bindingId) ?: throw DavDeviceBindingChanged()
        require(current.source.deviceKey == controller.deviceKey && current.source.kind == DavDeviceKind.CALENDAR && current.phase == DavDevicePhase.ACTIVE && current.generation == plan.generation && current.revision == plan.revision && current.direction == plan.previous && plan.requested != current.direction)
        controller.owner(current)

        val cardDav = controller.source
        val identity = cardDav.identity(current.id,current.generation,controller.principalReader)
        require(identity.permits(plan.requested))
        val inventory = cardDav.inventory(current.id,current.generation)
        val typedNative = controller.contents.inventory(current)
        // Drift in either inventory since review raises its own exception, distinct from the
        // require failures.
        if (typedNative.revision != plan.nativeRevision || inventory.revision != plan.remoteRevision) throw DavDeviceCalendarDirectionReviewChanged()
        require("cal_sync3" in typedNative.calendar.values)
        val payload = DavDeviceCalendarDirectionPayload(current.source,current.direction,plan.requested,davCalendarConfiguredSetup(current,typedNative.calendar),typedNative.calendar.get("cal_sync3"),identity.principal.principalUrl)
        // The operation carries generation+1, the generation the binding moves to on return.
        val operation = DavDeviceOperation(newCalendarRecordId(),current.generation+1L,DavDeviceOperationKind.CONFIGURE_CALENDAR,DavDeviceOperationOrigin.ADMINISTRATION,payloadReference=payload.encode(),expectedRemoteVersion=inventory.revision,expectedProviderVersion=typedNative.revision)
        // Both are revalidated right before the replace.
        identity.revalidate(); inventory.revalidate()
        // Bumping generation invalidates work tied to the old one; the requested direction waits
        // as the pending one while switching.
        return controller.bindings.replace(current,current.copy(phase=DavDevicePhase.SWITCHING,generation=current.generation+1L,revision=current.revision+1L,pendingDirection=plan.requested,operations=current.operations+operation,errorKey=""))
    }
}
