/*
 * Holds a team's answer to a pending team operation, checks it against that operation, and turns
 * it into one string and back through CollectionFields. encode writes six fields, plus a seventh
 * only when metadataRevision is non-zero, and decode reads either shape, using 0 when the seventh
 * is absent. The applied records are encoded as one nested field of id and revision pairs.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamReceipt(
    val davRevision: Long,
    val teamId: String,
    val revision: Long,
    val keyEpoch: Long,
    val applied: List<MorgaDavTeamApplied>,
    val replayed: Boolean,
    val metadataRevision: Long = 0,
) {
    // Checks that this receipt is consistent with the pending team operation it answers.
    fun validate(pending: MorgaDavPendingOperation) {
        // requireNotNull throws when the pending operation has no team, so only team operations
        // pass.
        val team = requireNotNull(pending.team)
        require(
            teamId == team.id &&
                keyEpoch == team.keyEpoch &&
                revision >= team.revision,
        )
        // Example: team.metadataRevision 4 with metadataChanged and revision 9 accepts 5 through
        // 9; unchanged metadata must stay exactly 4.
        require(
            metadataRevision >= team.metadataRevision &&
                metadataRevision <= revision &&
                if (team.metadataChanged) {
                    metadataRevision > team.metadataRevision
                } else {
                    metadataRevision == team.metadataRevision
                },
        )
        // team_source expects no DAV revision at all; other actions need a positive one no lower
        // than expected, and team_receive needs exactly the expected one.
        if (pending.action == "team_source") {
            require(pending.expectedDavRevision == 0L && davRevision == 0L)
        } else {
            require(
                davRevision > 0L &&
                    davRevision >= pending.expectedDavRevision &&
                    (pending.action != "team_receive" ||
                        davRevision == pending.expectedDavRevision),
            )
        }
        val appliedIds = applied.map { it.id }
        require(appliedIds.distinct().size == applied.size)
        // The applied ids must be exactly the team's record ids, with none missing and none extra.
        require(appliedIds.toSet() == team.records.map { it.id }.toSet())
        val before = team.records.associateBy { it.id }
        require(
            applied.all { record ->
                val old = requireNotNull(before[record.id])
                // Each record must move past its old revision but not beyond the receipt's
                // revision.
                record.revision > old.revision &&
                    record.revision <= revision
            },
        )
        // Example: team.revision 10 with applied revisions 11 and 12 requires revision 12; with
        // nothing applied, revision must stay 10.
        if (applied.isEmpty()) {
            require(revision == team.revision)
        } else {
            require(
                applied.maxOf { it.revision } == revision &&
                    applied.all { it.revision > team.revision } &&
                    applied.map { it.revision }.distinct().size == applied.size,
            )
        }
    }

    // The metadata revision is appended as a seventh field only when it is non-zero.
    fun encode(): String {
        val appliedEncoded =
            applied.map { record ->
                CollectionFields.encode(record.id, record.revision.toString())
            }
        // Field order is DAV revision, team id, revision, key epoch, replayed, applied list, then
        // the optional metadata revision.
        return CollectionFields.encode(
            *(
                listOf(
                    davRevision.toString(),
                    teamId,
                    revision.toString(),
                    keyEpoch.toString(),
                    replayed.toString(),
                    CollectionFields.encode(*appliedEncoded.toTypedArray()),
                ) +
                    metadataRevision.takeUnless { it == 0L }
                        ?.toString()
                        ?.let(::listOf).orEmpty()
            ).toTypedArray(),
        )
    }

    companion object {
        fun decode(raw: String): MorgaDavTeamReceipt {
            val fields = CollectionFields.decode(raw)
            require(fields.size == 6 || fields.size == 7)
            return MorgaDavTeamReceipt(
                davRevision = fields[0].toLong(),
                teamId = fields[1],
                revision = fields[2].toLong(),
                keyEpoch = fields[3].toLong(),
                applied =
                    CollectionFields.decode(fields[5]).map { record ->
                        val pair = CollectionFields.decode(record)
                        require(pair.size == 2)
                        MorgaDavTeamApplied(pair[0], pair[1].toLong())
                    },
                replayed = fields[4].toBooleanStrict(),
                metadataRevision = fields.getOrNull(6)?.toLong() ?: 0,
            )
        }
    }
}
