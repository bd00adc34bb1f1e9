/*
 * Builds and reads team-calendar original views over a calendar event snapshot, and commits
 * prepared original changes for one team. teamOriginalView tags each remote group's document as an
 * original source with the id "team-calendar:<team>". teamOriginalGroups reverses that by grouping
 * live records under each matching source document. The editor from normalTeamOriginalEditor loads
 * through the service and commits through commitNormalTeamOriginals, which encrypts, writes and
 * then checks the server's reply against the captured snapshot, calling the guard between those
 * steps.
 */
package de.teltedex.caldavmail.domain

import java.util.NoSuchElementException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal fun teamOriginalView(
    team: String, user: String, records: List<StoredCalendarEvent>,
    groups: List<TeamCalendarOriginalRemoteGroup>,
): CalendarEventStoreSnapshot = CalendarEventStoreSnapshot(
    records = records,
    cloudUserId = user,
    originalSources = groups.map { CalendarOriginalSource("team-calendar:$team", it.reference.remote.document) },
)

internal fun CalendarEventStoreSnapshot.teamOriginalGroups(team: String): List<TeamCalendarOriginalGroup> {
    val sourceId = "team-calendar:$team"
    // One group is produced for each source with the team's id, so two sources sharing a document
    // each get the same records. Deleted records and records whose original points at another
    // document are left out.
    return originalSources.filter { it.sourceId == sourceId }.map { source ->
        source to records.filter {
            !it.deleted && it.sourceId == source.sourceId &&
                it.original?.document ==
                source.document
        }
    }.map { (source, source_records) ->
        TeamCalendarOriginalGroup(source.document,
            source_records.map {
                CalendarOriginalSourceMember(
                    it.recordId,
                    requireNotNull(it.original).component,
                )
            })
    }
}

/**
 * The editor shares the service in three roles: load reads the team originals, files returns the
 * service itself, and commit delegates to commitNormalTeamOriginals with the same guard.
 */
internal fun normalTeamOriginalEditor(
    service: MorgaCloudService,
    session: MorgaCloudSession,
    key: String,
    team: String,
    documents: CalendarOriginalDocuments,
    guard: suspend () -> Unit,
) = TeamCalendarOriginalEditor(
    team = team, session = session, key = key,
    service = service, documents = documents, load = {
        service.readTeamOriginals(session, key, team)
    }, files = { service },
    commit = { snapshot, prepared ->
        commitNormalTeamOriginals(service, session, key, snapshot, prepared, guard)
    }, guard = guard,
)

internal suspend fun commitNormalTeamOriginals(
    service: MorgaCloudService,
    session: MorgaCloudSession,
    key: String,
    snapshot: TeamCalendarOriginalSnapshot,
    prepared: TeamCalendarOriginalPreparation,
    guard: suspend () -> Unit,
): TeamCalendarOriginalWriteReceipt {
    // Only Morga snapshots are accepted. Others throw IllegalArgumentException here, outside the
    // try below, so that error is not turned into MorgaDavInvalidResponse.
    require(snapshot is MorgaTeamOriginalSnapshot)
    val captured = snapshot
    val source = requireNotNull(prepared.source)
    guard()
    val body = service.encryptTeamOriginalChanges(
        session, key, captured, prepared.changes, source,
        prepared.metadata,
    )
    guard()
    // Any other failure of the first write is retried once after re-checking the guard.
    val raw = try {
        service.writeTeamOriginalChanges(session, body)
    } catch (error: CancellationException) {
        throw error
    } catch (error: MorgaHostedDavFailure) {
        throw error
    } catch (error: Exception) {
        guard()
        service.writeTeamOriginalChanges(session, body)
    }
    guard()
    return try {
        val response = Json.parseToJsonElement(raw).jsonObject
        val applied = response.getValue("applied").jsonArray.map {
            val item = it.jsonObject
            val id = item.davText("id")
            MorgaDavTeamApplied(id, item.davRevision("revision"))
        }
        // The reply must cover every change plus the source entry, keyed by id, so entries sharing
        // an id count once.
        val expected = (prepared.changes + source).associateBy { it.id }
        val revision = response.davRevision("team_revision")
        val metadata_revision = response.davRevision("team_metadata_revision")
        val previous_metadata = captured.metadata?.revision ?: 0L
        // Example: with a captured revision of 10 and applied revisions 11 and 12, team_revision
        // must be 12. If the previous metadata revision was 5, metadata_revision must stay 5 when
        // no metadata was sent, or lie in 6..12 when it was.
        require(
            response.davText("team_calendar_id") == captured.teamId &&
                response.davRevision("team_key_epoch") == captured.keyEpoch &&
                applied.size == expected.size &&
                applied.map(MorgaDavTeamApplied::id).toSet() == expected.keys &&
                applied.map(MorgaDavTeamApplied::id).distinct().size ==
                applied.size &&
                applied.all { it.revision > captured.revision && it.revision <= revision } &&
                applied.maxOf(MorgaDavTeamApplied::revision) == revision &&
                applied.map(MorgaDavTeamApplied::revision).distinct().size ==
                applied.size &&
                previous_metadata <= metadata_revision &&
                metadata_revision <= revision &&
                if (prepared.metadata == null) {
                    metadata_revision == previous_metadata
                } else {
                    metadata_revision > previous_metadata
                },
        )
        response.davFlag("replayed")
        TeamCalendarOriginalWriteReceipt(
            teamId = captured.teamId, revision = revision,
            keyEpoch = captured.keyEpoch,
            metadataRevision = metadata_revision, applied = applied,
        )
    } catch (error: IllegalArgumentException) {
        throw MorgaDavInvalidResponse()
    } catch (error: IllegalStateException) {
        throw MorgaDavInvalidResponse()
    } catch (error: NoSuchElementException) {
        throw MorgaDavInvalidResponse()
    }
}
