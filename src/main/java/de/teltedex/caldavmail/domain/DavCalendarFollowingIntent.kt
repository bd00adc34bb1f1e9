/*
 * Holds a calendar following-edit intent and turns it into a single string of nested
 * CollectionFields lists, and back again. encode checks every rule between the fields before
 * writing the "v1" tagged list. decode splits 21 fields, rebuilds the intent and then re-encodes
 * it, so decoding runs all the same checks.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarFollowingIntent(
  val source: DavDeviceSource,
  val resourceId: String,
  val newResourceId: String,
  val previous: CalendarOriginalReference,
  val oldProposed: CalendarOriginalReference,
  val newProposed: CalendarOriginalReference,
  val newUid: String,
  val revisionEpochMillis: Long,
  val calendarSignature: String,
  val inventoryVersion: String,
  val oldFrames: Map<String, String>,
  val newFrames: Map<String, String>,
  val mappings: List<DavDeviceMapping>,
  val participants: Set<String>,
  val principalUrl: String,
  val keepRequestId: String = "",
  val keepVersion: String = "",
  val keptBefore: Map<String, String> = emptyMap(),
  val keptTargets: Map<String, String> = emptyMap(),
  val keptCreates: Map<String, String> = emptyMap(),
) {
  fun encode(): String {
    // The source must be a calendar source, and the old and new resource ids must give different
    // member identities within the same collection.
    source.validate(); require(source.kind == DavDeviceKind.CALENDAR)
    require(davDeviceCalendarMemberIdentity(source.collectionId, resourceId) !=
        davDeviceCalendarMemberIdentity(source.collectionId, newResourceId))
    // All three references must use the time zone of previous.
    listOf(previous, oldProposed, newProposed).forEach {
      it.validate()
      require(it.interpretationTimeZone == previous.interpretationTimeZone)
    }
    // oldProposed keeps the id of previous, while newProposed must take a different one.
    require(oldProposed.id == previous.id && newProposed.id != previous.id)
    // revisionEpochMillis must come back unchanged from davCalendarEditRevisionMillis.
    require(newUid.isNotBlank() && revisionEpochMillis ==
        davCalendarEditRevisionMillis(revisionEpochMillis) &&
        calendarSignature.isNotEmpty() && inventoryVersion.isNotEmpty())
    // Any character below code 32 is rejected, so tabs and line breaks cannot appear in the URL.
    require(principalUrl.isNotBlank() && principalUrl.length <= 8192 &&
        principalUrl.none { it.code < 32 })
    require(participants.size <= 256)
    participants.forEach { DavDeviceCalendarSetup(it).validate() }
    // The two keep ids are both empty or both set. Without them, no kept frames are allowed; with
    // them, keptBefore must hold at least one entry. Every kept value must decode.
    require(keepRequestId.isEmpty() == keepVersion.isEmpty())
    require(keptBefore.keys == keptTargets.keys && if (keepRequestId.isEmpty())
        keptBefore.isEmpty() && keptCreates.isEmpty() else keptBefore.isNotEmpty())
    (keptBefore.values + keptTargets.values + keptCreates.values).forEach(::decodeDavCalendarKeptFrame)
    // Each mapping belongs to resourceId, and no two mappings share an entityKey or a providerId.
    require(mappings.isNotEmpty() && mappings.all { it.resourceId == resourceId })
    require(mappings.distinctBy { it.entityKey }.size == mappings.size)
    require(mappings.distinctBy { it.providerId }.size == mappings.size)
    // A set size equal to oldFrames.size means no two old frames decode to the same event id.
    val oldIds = oldFrames.values.map {
      DavDeviceCalendarNativeBaseline.decode(it).event.id.toString()
    }.toSet()
    // New frames must not reuse any id of the old frames.
    require(oldFrames.isNotEmpty() && oldIds.size == oldFrames.size && newFrames.isNotEmpty() &&
        newFrames.keys.none(oldIds::contains))
    // Each new frame must be stored under the id of its own decoded event.
    newFrames.forEach { (id, frame) ->
      require(DavDeviceCalendarNativeBaseline.decode(frame).event.id.toString() == id)
    }
    // Mappings, participants and frames are sorted so that equal intents always give the same
    // string, which the round-trip check in decode relies on.
    val encoded = CollectionFields.encode(*arrayOf(
      "dav-calendar-following-intent-v1", source.encode(), resourceId, newResourceId, previous.encode(),
      oldProposed.encode(), newProposed.encode(), newUid, revisionEpochMillis.toString(), calendarSignature,
      inventoryVersion, encodeFrames(oldFrames), encodeFrames(newFrames),
      CollectionFields.encode(*mappings.sortedBy { it.entityKey }.map(DavDeviceMapping::encode).toTypedArray()),
      CollectionFields.encode(*participants.sorted().toTypedArray()), principalUrl,
      keepRequestId, keepVersion, encodeDavCalendarKeptFrames(keptBefore),
      encodeDavCalendarKeptFrames(keptTargets), encodeDavCalendarKeptFrames(keptCreates)))
    require(encoded.length <= 32_000_000); return encoded
  }

  /**
   * Keeps the data-class toString from printing every field.
   */
  override fun toString() = "DavCalendarFollowingIntent"

  companion object {
    private fun encodeFrames(frames: Map<String, String>) =
      CollectionFields.encode(*frames.toSortedMap().map {
        CollectionFields.encode(*arrayOf(it.key, it.value))
      }.toTypedArray())
    /**
     * Each entry must be exactly a key and a frame, and a repeated key fails instead of associate
     * quietly keeping the last one.
     */
    private fun decodeFrames(raw: String) = CollectionFields.decode(raw).map {
      CollectionFields.decode(it).also { pair -> require(pair.size == 2) }
    }.also { require(it.map { pair -> pair[0] }.distinct().size == it.size) }.associate { it[0] to it[1] }
    fun decode(raw: String): DavCalendarFollowingIntent {
      require(raw.length <= 32_000_000)
      val f = CollectionFields.decode(raw)
      // The version tag plus the 20 constructor properties make 21 fields.
      require(f.size == 21 && f[0] == "dav-calendar-following-intent-v1")
      return DavCalendarFollowingIntent(DavDeviceSource.decode(f[1]), f[2], f[3],
        CalendarOriginalReference.decode(f[4]), CalendarOriginalReference.decode(f[5]),
        CalendarOriginalReference.decode(f[6]), f[7], f[8].toLong(), f[9], f[10],
        decodeFrames(f[11]), decodeFrames(f[12]), CollectionFields.decode(f[13]).map(DavDeviceMapping::decode),
        CollectionFields.decode(f[14]).toSet(), f[15], f[16], f[17], decodeDavCalendarKeptFrames(f[18]),
        decodeDavCalendarKeptFrames(f[19]), decodeDavCalendarKeptFrames(f[20])).also {
          // Only the canonical encoding is accepted.
          require(it.encode() == raw)
        }
    }
  }
}
