/*
 * Reconciles kept calendar snapshots between device frames, a provenance inventory and the remote
 * original. A kept frame is an encoded string that is decoded into values, attendees, reminders
 * and properties. Each step decodes it, changes it and encodes it again. The review builder
 * rebuilds every local frame from the inventory and decides whether the remote master is still
 * present. The restore planner runs only when it is, and it merges the projected remote frames
 * into the matching local frames.
 */
package de.teltedex.caldavmail.domain

import android.provider.CalendarContract

// Local frames without the "dirty" and "sync_data3" values.
internal fun reviewContent(
  snapshot: DavDeviceCalendarKeptSnapshot
) = snapshot.localFrames.mapValues { (_, value) ->
  with(decodeDavCalendarKeptFrame(value)) {
    encodeDavCalendarKeptFrame(
        DavDeviceCalendarKeptFrame(
            values - setOf(CalendarContract.Events.DIRTY, "sync_data3"),
            attendees,
            reminders,
            properties))
  }
}

internal fun davCalendarReviewObservedSnapshot(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    checkpoint: DavDeviceCalendarKeptSnapshot,
    inventory: DavDeviceCalendarInventory,
    physicalFrames: Map<String, String> = checkpoint.localFrames
): DavDeviceCalendarKeptSnapshot {
  val proof = davCalendarKeptProvenanceInventory(binding, request, inventory)
  val frames =
      physicalFrames.mapValues { (_, value) ->
        val id = decodeDavCalendarKeptFrame(value).values["_id"]
        // Frames are matched by comparing the event id as a string with the frame's "_id". A frame
        // with no matching event, or with more than one, makes single throw.
        val event = proof.events.single { it.id.toString() == id }
        encodeDavCalendarKeptFrame(davCalendarKeptFrame(proof, event))
      }
  // The master is the only frame whose original_id is missing or empty. Zero or several such
  // frames leave it null.
  val master =
      frames.values
          .map(::decodeDavCalendarKeptFrame)
          .singleOrNull { it.values["original_id"].isNullOrEmpty() }
  // Without a master frame, keep the historical master or rebuild it from the binding.
  val historical =
      if (master != null) ""
      else
          checkpoint.historicalMaster.ifEmpty {
            encodeDavCalendarKeptFrame(
                davCalendarKeptMasterReference(binding, checkpoint.resourceId, request.snapshot)
                    .second)
          }
  // A found master clears historicalMaster to "". remotePresent is true only for a master whose
  // deleted value is not "1".
  return checkpoint.copy(
      localFrames = frames,
      remotePresent = master != null && master.values["deleted"] != "1",
      historicalMaster = historical)
}

internal suspend fun prepareDavCalendarRemoteRestorePlan(
    binding: DavDeviceBinding,
    observed: DavDeviceCalendarKeptSnapshot,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments
): DavCalendarRemoteRestorePlan {
  // Both preconditions throw IllegalArgumentException before any original is loaded.
  require(binding.calendarConnectionReview() != null)
  require(observed.remotePresent)
  val reference =
      loadDavCalendarKeptOriginal(binding, observed, originals).let {
        CalDavResource(observed.resourceId, observed.remoteVersion, it.text) to it.reference
      }
  val projection =
      prepareDavDeviceCalendarProjection(
          reference.first,
          originals,
          reference.second,
          observed.participants,
          observed.schemaVersion)
  validateDavCalendarCapabilities(binding, inventory.calendar, projection)
  val remote = davCalendarKeptRemoteFrames(binding, inventory, projection)
  // The master key belongs to the single projected event with a null originalStart.
  val master = projection.events.single { it.originalStart == null }.entityKey
  // Remote content over local frames, keeping the local native identity fields.
  val editedFrames =
      observed.localFrames.filterKeys(remote::containsKey).mapValues { (key, value) ->
        val local = decodeDavCalendarKeptFrame(value)
        val value = remote.getValue(key)
        val editedValues =
            (local.values + value.values).toMutableMap().apply {
              // Identity fields always follow the local frame. With a local "_id" of "7" and a
              // remote "_id" of "9", "7" is kept. A field that only the remote frame has is
              // dropped.
              for (field in davCalendarNativeIdentityFields) {
                if (field in local.values) put(field, local.values.getValue(field))
                else remove(field)
              }
            }
        // The sync flags are forced to "0" after the merge, so neither side's value for them
        // survives. Properties stay local, while attendees and reminders come from the remote
        // frame.
        encodeDavCalendarKeptFrame(
            DavDeviceCalendarKeptFrame(
                editedValues +
                    mapOf(
                        CalendarContract.Events.DIRTY to "0",
                        CalendarContract.Events.DELETED to "0",
                        "lastSynced" to "0"),
                davCalendarKeptProviderAttendees(value.attendees),
                value.reminders,
                local.properties))
      }
  // The master counts as present only if its key exists in both the local and the remote frames.
  val edited =
      observed.copy(
          localFrames = editedFrames,
          remotePresent = master in editedFrames)
  edited.validate()
  davCalendarKeptMembers(binding, edited)
  // Remote-only keys become new frames, and local-only keys are removed. When the master is not
  // among the edited frames, every edited frame is reparented to it.
  return DavCalendarRemoteRestorePlan(
      snapshot = edited,
      creates =
          remote
              .filterKeys { it !in editedFrames }
              .mapValues { encodeDavCalendarKeptFrame(it.value) },
      removes = observed.localFrames.keys - remote.keys,
      projection = projection,
      reparented = if (master in editedFrames) emptySet() else editedFrames.keys)
}
