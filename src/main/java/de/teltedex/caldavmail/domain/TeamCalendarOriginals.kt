@file:JvmName("TeamCalendarOriginalsKt")

package de.teltedex.caldavmail.domain

/**
 * These tags are compared as exact text when headers, indexes and event details are read, so
 * changing one makes stored data unreadable.
 */
private const val TEAM_SOURCE = "team-calendar-original-source-v1"
private const val TEAM_INDEX = "team-calendar-original-index-v1"
private const val TEAM_EVENT = "team-calendar-original-event-v1"
/**
 * The index scope reuses the exact text of the index tag.
 */
private const val INDEX_SCOPE = "team-calendar-original-index-v1"
/**
 * Caps both the fetched index and the written index length.
 */
private const val INDEX_MAX = 1000000

/**
 * Matches lowercase UUID v4 only: version digit 4, variant 8, 9, a or b.
 */
internal val teamOriginalId = Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")

/**
 * The key must decode to exactly 32 bytes.
 */
internal fun checkTeamOriginalKey(value: String) { require(calendarOriginalBytes(value).size == 32) }

/**
 * The original documents of one team calendar. The root record (id = team id, format 2) holds the
 * source header [TEAM_SOURCE, team id, protected metadata, index reference, index digest, record
 * count]; the index names every group document (a team reference with its own key) and the record
 * ids of its components; each event record holds [TEAM_EVENT, team id, record id, original link]
 * in its details and the busy projection for free/busy members. Documents and the index live in
 * the team's file storage, reached through [TeamCalendarFiles].
 */
class TeamCalendarOriginals(
    internal val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    internal val teamId: String,
    private val documents: CalendarOriginalDocuments,
    internal val guard: suspend () -> Unit,
) {
    /**
     * Every event read is placed in this calendar id.
     */
    private val sourceId = "team-calendar:$teamId"
    private val files: MorgaCloudService by lazy { TeamCalendarFiles(this) }

    internal fun checkSession(session: MorgaCloudSession) {
        check(session.userId == this.session.userId) { "Das angemeldete MOrga-Konto hat sich geändert." }
    }

    suspend fun readOriginals(snapshot: TeamCalendarOriginalSnapshot): TeamCalendarOriginalState {
        require(snapshot.teamId == teamId)
        // Exactly one live root must exist, or this throws.
        val root = snapshot.records.single { it.id == teamId && !it.deleted }
        // A format-1 root holds only the metadata: the calendar has no originals yet.
        if (root.formatVersion == 1) return TeamCalendarOriginalState(requireNotNull(root.details), "", "", emptyList(), emptyList())
        require(root.formatVersion in 2..3)
        val details = snapshot.records.filter { it.id != teamId && !it.deleted }.associate { it.id to (it.formatVersion to it.details) }
        return read(requireNotNull(root.details), root.formatVersion, snapshot.metadata?.details, details, snapshot.records.associate { it.id to it.revision })
    }

    /** The originals of a hosted DAV team snapshot, read together with the snapshot they belong to. */
    suspend fun hydrate(snapshot: MorgaDavTeamSnapshot): TeamCalendarOriginalCohort = readOriginals(snapshot).let {
        TeamCalendarOriginalCohort(snapshot, it.sourceMetadata, it.indexReference, it.index, it.groups, it.records)
    }

    /** Adds the original link and the event read from its document to every format-2 record of [feed]. */
    suspend fun hydrateDetails(feed: TeamCalendarFeed): TeamCalendarFeed {
        require(feed.id == teamId)
        val header = requireNotNull(feed.originalSource)
        // A header with empty metadata and a protected metadata record is read as format 3, since
        // format 3 writes the metadata field empty.
        val version = if (CollectionFields.decode(header).getOrNull(2).isNullOrEmpty() && feed.protectedMetadata != null) 3 else 2
        val state = read(header, version, feed.protectedMetadata?.details, feed.records.associate { it.id to (it.formatVersion to it.plaintext) }, feed.records.associate { it.id to it.revision })
        val stored = state.records.associateBy { it.recordId }
        return feed.copy(records = feed.records.map { payload ->
            if (payload.formatVersion != 2) payload else {
                // Fails when a format-2 record is missing from the index.
                val record = stored.getValue(payload.id)
                payload.copy(original = record.original, originalEvent = record.event)
            }
        })
    }

    private suspend fun read(
        header: String,
        formatVersion: Int,
        protectedMetadata: String?,
        records: Map<String, Pair<Int, String?>>,
        revisions: Map<String, Long>,
    ): TeamCalendarOriginalState {
        val fields = CollectionFields.decode(header)
        require(fields.size == 6 && fields[0] == TEAM_SOURCE && fields[1] == teamId) { "Der Team-Originalquellenkopf ist ungültig." }
        // Format 3 keeps the metadata in the protected metadata record, format 2 in the header.
        val metadata = if (formatVersion >= 3) requireNotNull(protectedMetadata) else fields[2]
        val original = readIndex(fields, metadata)
        val stored = mutableListOf<StoredCalendarEvent>()
        for (group in original.groups) {
            val document = CalendarOriginalDocumentSync(files, session, group.reference.key, documents, teamId)
                .download(group.reference.remote, preferLocal = true) ?: error("Das Team-Kalenderoriginal fehlt.")
            guard()
            // Components and events are paired by position.
            val events = document.components.zip(document.readEvents()).toMap()
            for (member in group.members) {
                val link = CalendarOriginalLink(document.reference, member.component)
                // Every listed component must have its event record, and the record must point back
                // at exactly this component.
                val (version, text) = requireNotNull(records[member.recordId]) { "Ein Teamtermin des Originalindex fehlt." }
                // The details must be exactly these four fields, so a record cannot claim a
                // component of another document.
                require(version == 2 && CollectionFields.decode(requireNotNull(text)) ==
                    listOf(TEAM_EVENT, teamId, member.recordId, link.encode()))
                val event = events.getValue(member.component).copy(
                    calendarId = sourceId, origin = CalendarEventOrigin.MORGA_LOCAL,
                    resourceId = member.recordId, etag = revisions[member.recordId]?.toString().orEmpty(),
                )
                // Without a stored revision, the revision is 0 and the etag is empty.
                stored += StoredCalendarEvent(member.recordId, sourceId, event, remoteRevision = revisions[member.recordId] ?: 0, original = link)
            }
        }
        // A record id may appear in only one group.
        require(stored.map { it.recordId }.distinct().size == stored.size)
        return TeamCalendarOriginalState(original.sourceMetadata, original.indexReference, original.index, original.groups, stored)
    }

    /** The source header's index: the reference, the index document (its digest checked) and its groups. */
    private suspend fun readIndex(fields: List<String>, metadata: String): TeamCalendarOriginalIndex {
        val indexReference = fields[3]
        // A non-numeric count throws.
        val count = fields[5].toInt()
        // No index means no records and no digest.
        if (indexReference.isEmpty()) {
            require(count == 0 && fields[4].isEmpty())
            return TeamCalendarOriginalIndex(metadata, "", "", emptyList())
        }
        val (indexId, indexKey) = CollectionFields.decode(indexReference).let {
            // The reference must be exactly [tag, id, key] with a 32-byte key.
            require(it.size == 3 && it[0] == TEAM_INDEX && it[1].matches(originalCloudId)); checkTeamOriginalKey(it[2]); it[1] to it[2]
        }
        val index = CalendarAuthenticatedFileSync(files, session, indexKey, teamId).fetch(indexId, INDEX_SCOPE, INDEX_MAX)
        guard()
        // The digest of the fetched index must equal the one stored in the header.
        require(calendarOriginalDigest(originalUtf8(index)) == fields[4]) { "Der Team-Originalindex ist verändert." }
        val groups = decodeIndex(index)
        // The header count must equal the number of members in all groups.
        require(groups.sumOf { it.members.size } == count)
        return TeamCalendarOriginalIndex(metadata, indexReference, index, groups)
    }

    private fun decodeIndex(index: String): List<TeamCalendarOriginalRemoteGroup> {
        val fields = CollectionFields.decode(index)
        require(fields.firstOrNull() == TEAM_INDEX)
        return fields.drop(1).map { raw ->
            val group = CollectionFields.decode(raw)
            val reference = TeamCalendarOriginalReference.decode(group.first())
            require(reference.teamId == teamId)
            TeamCalendarOriginalRemoteGroup(reference, group.drop(1).map { member ->
                val parts = CollectionFields.decode(member)
                require(parts.size == 2 && teamOriginalId.matches(parts[0]))
                val link = CalendarOriginalLink.decode(parts[1])
                // Every member link must name its own group's document.
                require(link.document == reference.remote.document)
                CalendarOriginalSourceMember(parts[0], link.component)
            })
        }
    }

    /**
     * Uploads the documents of [groups] that are not yet remote, writes a new index and returns the
     * source header and the record changes that make the team calendar hold exactly these groups.
     * Records of [deletedRecordIds] are deleted; [newProtectedMetadata] replaces the metadata.
     */
    suspend fun prepare(
        snapshot: TeamCalendarOriginalSnapshot,
        groups: List<TeamCalendarOriginalGroup>,
        key: String,
        deletedRecordIds: Set<String> = emptySet(),
        newProtectedMetadata: String? = null,
    ): TeamCalendarOriginalPreparation {
        val root = snapshot.records.singleOrNull { it.id == teamId && !it.deleted }
        val state = if (root != null && root.formatVersion >= 2) readOriginals(snapshot) else null
        // Format-1 roots are rewritten as format 2; format 3 stays 3.
        val formatVersion = root?.formatVersion?.coerceAtLeast(2) ?: 2
        // New metadata wins, then the current originals' metadata, then the root's own details.
        val current = newProtectedMetadata ?: state?.sourceMetadata ?: requireNotNull(root?.details)
        val known = state?.groups.orEmpty().associateBy { it.reference.remote.document }
        // Empty groups are dropped, and known documents reuse their reference without another
        // upload.
        val remote = groups.filter { it.members.isNotEmpty() }.map { group ->
            val reference = known[group.document]?.reference ?: run {
                // The key derives from the document's content, so an equal document gets an equal
                // key.
                val groupKey = deriveTeamCalendarFileKey(teamId, calendarOriginalBase64(originalUtf8(group.document.encode())), key)
                val uploaded = CalendarOriginalDocumentSync(files, session, groupKey, documents, teamId).upload(group.document)
                guard()
                TeamCalendarOriginalReference(teamId, groupKey, uploaded)
            }
            TeamCalendarOriginalRemoteGroup(reference, group.members)
        }
        val members = remote.flatMap { group -> group.members.map { it to CalendarOriginalLink(group.reference.remote.document, it.component) } }
        // Record ids must be unique and must not also be deleted.
        require(members.map { it.first.recordId }.distinct().size == members.size && members.none { it.first.recordId in deletedRecordIds })
        val index = CollectionFields.encode(*(listOf(TEAM_INDEX) + remote.map { group ->
            CollectionFields.encode(*(listOf(group.reference.encode()) + group.members.map {
                CollectionFields.encode(it.recordId, CalendarOriginalLink(group.reference.remote.document, it.component).encode())
            }).toTypedArray())
        }).toTypedArray())
        // Counted in UTF-16 chars, as the fetch side caps them.
        require(index.length <= INDEX_MAX)
        val indexReference = when {
            remote.isEmpty() -> ""
            // Identical index text keeps the old reference and is not published again.
            index == state?.index -> state.indexReference
            else -> {
                val indexKey = deriveTeamCalendarFileKey(teamId, calendarOriginalBase64(originalUtf8(index)), key)
                val id = CalendarAuthenticatedFileSync(files, session, indexKey, teamId).publish(index, INDEX_SCOPE)
                guard()
                CollectionFields.encode(TEAM_INDEX, id, indexKey)
            }
        }
        val header = CollectionFields.encode(
            TEAM_SOURCE, teamId, if (formatVersion >= 3) "" else current, indexReference,
            if (remote.isEmpty()) "" else calendarOriginalDigest(originalUtf8(index)), members.size.toString(),
        )
        val revisions = snapshot.records.associate { it.id to it.revision }
        val existing = snapshot.records.associateBy { it.id }
        val families = teamOriginalFamilies(remote.map { TeamCalendarOriginalGroup(it.reference.remote.document, it.members) })
        val events = state?.records.orEmpty().associateBy { it.recordId }
        val documentEvents = mutableMapOf<CalendarOriginalReference, Map<CalendarOriginalComponent, CalendarEvent>>()
        val changes = members.mapNotNull { (member, link) ->
            val details = CollectionFields.encode(TEAM_EVENT, teamId, member.recordId, link.encode())
            val before = existing[member.recordId]
            // Unchanged records are not written again.
            if (before != null && !before.deleted && before.formatVersion == 2 && before.details == details) return@mapNotNull null
            // The stored event is reused only while its link is unchanged; otherwise it is loaded
            // from the local document, once per document.
            val event = events[member.recordId]?.takeIf { it.original == link }?.event ?: documentEvents.getOrPut(link.document) {
                documents.load(link.document).let { it.components.zip(it.readEvents()).toMap() }
            }.getValue(link.component)
            // Records new to the snapshot start at revision 0.
            MorgaDavTeamChange(member.recordId, revisions[member.recordId] ?: 0, false,
                encodeTeamOriginalBusy(event, families[event.uid]), details, 2)
        } + deletedRecordIds.filter { id -> existing[id]?.deleted == false }.map { id ->
            MorgaDavTeamChange(id, revisions.getValue(id), true, null, null, 2)
        }
        // New metadata (a rename) is also written as the calendar's protected metadata, which names it.
        val metadata = newProtectedMetadata?.let { TeamCalendarMetadataChange(snapshot.metadata?.revision ?: 0, it, it) }
        val unchanged = root != null && root.formatVersion == formatVersion && root.details == header
        // Nothing to write: no source change, no record change and no metadata change.
        if (unchanged && changes.isEmpty() && metadata == null) return TeamCalendarOriginalPreparation(null, emptyList())
        // The source is rewritten whenever anything changes, even with an unchanged header.
        val source = MorgaDavTeamChange(teamId, revisions[teamId] ?: 0, false, current, header, formatVersion)
        return TeamCalendarOriginalPreparation(source, changes, metadata)
    }

    /** Renames a format-1 team calendar: its root record carries the metadata itself. */
    fun prepareLegacy(snapshot: TeamCalendarOriginalSnapshot, key: String, metadata: String): TeamCalendarOriginalPreparation {
        require(key.isNotEmpty())
        val root = snapshot.records.single { it.id == teamId && !it.deleted }
        require(root.formatVersion == 1)
        // A metadata change is sent only when the new metadata differs from the root's details.
        return TeamCalendarOriginalPreparation(MorgaDavTeamChange(teamId, root.revision, false, metadata, metadata, 1), emptyList(),
            TeamCalendarMetadataChange(snapshot.metadata?.revision ?: 0, metadata, metadata).takeIf { metadata != root.details })
    }
}
