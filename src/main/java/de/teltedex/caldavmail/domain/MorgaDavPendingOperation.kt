/*
 * Describes one queued write against a collection and checks its consistency before use. validate
 * first splits on whether team is set. Team operations go to the team's own validation and may not
 * carry records, a sync revision or a plain receipt. Plain operations are checked for action kind,
 * record uniqueness and ranges, and any receipt goes to validateReceipt, which passes the records'
 * acknowledgements to validateMorgaDavReceipt. Every check uses require, so any breach throws
 * IllegalArgumentException.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavPendingOperation(
  val id: String,
  val collectionId: String,
  val epoch: Long,
  val action: String,
  val uri: String,
  val expectedDavRevision: Long,
  val expectedSyncRevision: Long,
  val records: List<MorgaDavSentRecord>,
  val fingerprint: String? = null,
  val receipt: MorgaDavOperationReceipt? = null,
  val resolution: MorgaDavConflictResolution? = null,
  val team: MorgaDavPendingTeam? = null,
  val teamReceipt: MorgaDavTeamReceipt? = null,
) {
  fun validate() {
    require(id.length in 1..100 && collectionId.length in 1..100 && epoch > 0L && uri.length in 1..960)
    // A team must be present exactly when the action starts with team_, so team_receive with a
    // null team fails.
    require((team != null) == action.startsWith("team_"))
    team?.let {
      it.validate(action)
      require(records.isEmpty() && expectedSyncRevision == 0L && receipt == null)
      require(expectedDavRevision >= 0L && (action != "team_receive" || expectedDavRevision > 0L))
      require(action != "team_source" || expectedDavRevision == 0L)
      require(resolution == null || action == "team_receive")
      require(fingerprint == null || fingerprint.matches(Regex("[a-f0-9]{64}")))
      teamReceipt?.also { receipt -> require(fingerprint != null); receipt.validate(this) }
      // Team operations stop here and skip every plain-operation check below.
      return
    }
    require(teamReceipt == null && action in setOf("publish", "receive", "empty_source"))
    require(
      expectedDavRevision >= 0L && expectedSyncRevision >= 0L &&
        records.size <= 10000,
    )
    require(action != "receive" || expectedDavRevision > 0L)
    require(resolution == null || action == "receive")
    // An empty_source has exactly one source record for this collection, with any number of event
    // records beside it.
    if (action == "empty_source") {
      require(
        expectedDavRevision == 0L &&
          records.count { it.type == "calendar.source" && it.id == collectionId } == 1,
      )
      require(
        records.all {
          (it.type == "calendar.source" && it.id == collectionId) || it.type == "calendar.event"
        },
      )
    }
    // No two records may share the same type and id pair.
    require(records.map { it.type to it.id }.distinct().size == records.size)
    require(
      records.all {
        // Record revisions cannot exceed expectedSyncRevision, so with expectedSyncRevision 0
        // every record revision must be 0.
        it.id.length in 1..200 &&
          it.type in setOf("calendar.event", "calendar.source", "contact.card", "contact.addressbook") &&
          it.version > 0L && it.revision in 0L..expectedSyncRevision &&
          it.formatVersion in 1..65535
      },
    )
    require(fingerprint == null || fingerprint.matches(Regex("[a-f0-9]{64}")))
    // A receipt is only accepted when a fingerprint is also present.
    receipt?.also { value -> require(fingerprint != null); validateReceipt(value) }
  }

  fun validateReceipt(value: MorgaDavOperationReceipt) {
    require(team == null)
    validateMorgaDavReceipt(
      value,
      action,
      expectedDavRevision,
      expectedSyncRevision,
      records.map(MorgaDavSentRecord::acknowledgement),
    )
  }
}
