package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarSync(
 private val source: DavDeviceCalendarSourceReader,private val push: DavDeviceCalendarPushExecutor,private val device: DeviceCalendarChangeReader,private val bindings: EncryptedDavDeviceBindings,private val bridge: DavDeviceBridge,private val deviceKey: String,
 private val originals: CalendarOriginalDocuments = TransientCalendarOriginalDocuments){
 private suspend fun pullDeletion(
  binding: DavDeviceBinding,resourceId: String,before: DavDeviceCalendarInventory,identity: DavDeviceCalendarIdentity,
  inventory: DavDeviceCalendarSourceInventory,problems: MutableList<DavDeviceCalendarSyncProblem>,kept: DavDeviceCalendarKeptRequest? = null,
 ): Boolean{
   val mappings = binding.mappings.filter{it.resourceId == resourceId}
   // Every mapping for the resource must carry the same non-null original; the first is taken, and
   // an empty mapping list or null original throws here.
   val original = checkNotNull(mappings.first().original)
   val payload = DavDeviceCalendarDeletePayload(
    binding.source,resourceId,original,mappings,before.calendar.encode(),kept?.id.orEmpty(),kept?.let(::davCalendarKeepPushVersion).orEmpty(),
    kept?.snapshot?.remoteOriginal ?: original)
   val op = DavDeviceOperation(newCalendarRecordId(),binding.generation,DavDeviceOperationKind.PULL_DELETE,DavDeviceOperationOrigin.USER_CHANGE,davCalendarResourceKey(resourceId),payload.encode(),
    inventory.revision,before.revision)
   // The operation is prepared locally as DISPATCHING, but the bridge receives the unstarted op,
   // so its stored state follows the bridge's own transitions.
   val started = op.copy(state=DavDeviceOperationState.DISPATCHING)
   val bound = binding.copy(operations = binding.operations + started)
   prepareDavDeviceCalendarDelete(bound,started,before,originals)
   // Revalidation comes after local preparation and before enqueueing, so a change seen here stops
   // the delete before anything reaches the bridge.
   identity.revalidate()
   inventory.revalidate()
   bridge.enqueue(binding,op)
   bridge.run(binding.id,op.id,deletion())
   // The result depends on the bridge's confirmation, not on dispatch alone; failures are reported
   // through problems.
   return confirmed(binding.id,op.id,problems)
  }
 // Throws DavDeviceBindingChanged unless the stored binding is still the active, seeded calendar binding of this device and generation.
 private suspend fun current(id: String,gen: Long) = bindings.get(id).takeIf{it != null && it.source.deviceKey == deviceKey &&
  it.source.kind == DavDeviceKind.CALENDAR && it.generation == gen && it.phase == DavDevicePhase.ACTIVE && it.initialSeedComplete} ?: throw DavDeviceBindingChanged()}
