/*
 * Holds a pending team entry and its per-record revisions, checks it against fixed rules for one
 * of three actions, and round-trips it through CollectionFields as one string. encode nests each
 * record as a four-field string inside a single field, and decode reverses this and defaults the
 * two optional metadata fields.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavPendingTeam(
    val id: String,
    val revision: Long,
    val keyEpoch: Long,
    val bufferRevision: Long,
    val records: List<MorgaDavTeamSentRecord>,
    val metadataRevision: Long = 0,
    val metadataChanged: Boolean = false
) {
    fun validate(action: String) {
        require(hostedTeamId.matches(id) && revision > 0 && keyEpoch > 0 && bufferRevision >= 0)
        require(metadataRevision in 0..revision && (!metadataChanged || records.any { it.id == id && it.formatVersion >= 3 }))
        require(action in setOf("team_source", "team_publish", "team_receive"))
        // Duplicate record ids fail even when their other fields differ.
        require(records.size <= 10_000 && records.map { it.id }.distinct().size == records.size)
        require(records.all { hostedTeamId.matches(it.id) && it.revision in 0..revision && it.formatVersion in 1..0xFFFF })
        // The team's own record must not be deleted and must have a formatVersion of at least 2.
        require(records.none { it.id == id && (it.deleted || it.formatVersion < 2) })
        require(action != "team_source" || records.any { it.id == id })
        // team_source needs the team's own record, while team_receive only needs some record.
        require(action != "team_receive" || records.isNotEmpty())
    }

    fun encode(): String {
        val rows = records.map { CollectionFields.encode(*arrayOf(it.id, it.revision.toString(),
            it.formatVersion.toString(), it.deleted.toString())) }.toTypedArray()
        val base = arrayOf(id, revision.toString(), keyEpoch.toString(), bufferRevision.toString(),
            CollectionFields.encode(*rows))
        // Metadata fields are only appended when they differ from the defaults
        val marker = if (metadataRevision == 0L && !metadataChanged) emptyArray<String>()
        else arrayOf(metadataRevision.toString(), metadataChanged.toString())
        return CollectionFields.encode(*(base + marker))
    }

    companion object {
        fun decode(raw: String): MorgaDavPendingTeam {
            val f = CollectionFields.decode(raw)
            // Five fields means encode left out the default metadata pair, and seven means both
            // fields were written.
            require(f.size == 5 || f.size == 7)
            return MorgaDavPendingTeam(f[0], f[1].toLong(), f[2].toLong(), f[3].toLong(),
                CollectionFields.decode(f[4]).map { row ->
                    val r = CollectionFields.decode(row)
                    require(r.size == 4)
                    // toBooleanStrict throws on any text other than exactly true or false.
                    MorgaDavTeamSentRecord(r[0], r[1].toLong(), r[2].toInt(), r[3].toBooleanStrict())
                },
                f.getOrNull(5)?.toLong() ?: 0L,
                f.getOrNull(6)?.toBooleanStrict() ?: false)
        }
    }
}

/**
 * The whole id must match: lowercase hex in the version 4 UUID layout.
 */
internal val hostedTeamId = Regex("""[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}""")
