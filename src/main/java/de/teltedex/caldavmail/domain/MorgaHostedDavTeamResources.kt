/*
 * Lists and fetches the resources of one team calendar in a fixed collection and DAV epoch from a
 * paged sync endpoint. current requests pages of up to 100 rows keyed by URI and sends the
 * snapshot's revisions as expectations. It rejects any page whose echoed values or row data fail
 * the checks, then joins the rows. resource fetches one listed row's raw content and checks it
 * against the listing.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class MorgaHostedDavTeamResources internal constructor(
    private val http: MorgaHostedDavHttp,
    private val collection: String,
    private val epoch: Long,
    private val team: String,
) {
    /**
     * Pages by URI cursor until has_more is false; for example, 250 rows arrive as pages of 100,
     * 100 and 50.
     */
    suspend fun current(snapshot: MorgaDavTeamSnapshot): List<MorgaDavTeamResource> {
        // Throws before any request if the snapshot is for another collection, epoch or team.
        require(snapshot.collectionId == collection && snapshot.davEpoch == epoch && snapshot.teamId == team)
        val all = ArrayList<MorgaDavTeamResource>()
        var after = ""
        // This is unset for the first request; later requests send it so every page reports
        // against one DAV revision.
        var dav: Long? = null
        while (true) {
            val query = buildMap {
                put("view", "team_state")
                put("collection_id", collection)
                put("epoch", epoch.toString())
                put("after_uri", after)
                put("limit", "100")
                put("expected_team_revision", snapshot.revision.toString())
                put("expected_team_key_epoch", snapshot.keyEpoch.toString())
                put("expected_buffer_revision", snapshot.bufferRevision.toString())
                dav?.let { put("expected_dav_revision", it.toString()) }
            }
            val page = http.request(MorgaDavRequest("GET", "dav-sync.php", query)) { root ->
                require(root.davText("collection_id") == collection &&
                    root.davRevision("epoch") == epoch &&
                    root.davText("team_calendar_id") == team)
                // A snapshot that went stale during the listing fails here, because the team
                // revisions and rotation flag must match it exactly.
                require(root.davRevision("team_revision") == snapshot.revision &&
                    root.davRevision("team_key_epoch") == snapshot.keyEpoch &&
                    root.davRevision("shared_buffer_revision") == snapshot.bufferRevision &&
                    root.davFlag("rotation_required") == snapshot.rotationRequired)
                val current = root.davRevision("current_revision")
                // The DAV revision must stay the same across all pages of one listing.
                require(dav == null || dav == current)
                val rows = root.getValue("resources").jsonArray.map { raw ->
                    val row = raw.jsonObject
                    val revision = row.davRevision("revision")
                    // A row's revision is at least 1 and can't be newer than the listing's current
                    // revision.
                    require(revision in 1..current)
                    val members = row.getValue("records").jsonArray.map { value ->
                        val r = value.jsonObject
                        MorgaDavTeamBinding(
                            id = r.davText("id"),
                            boundRevision = r.davRevision("bound_revision"),
                            boundEpoch = r.davRevision("bound_key_epoch"),
                            revision = r.davRevision("current_revision"),
                            keyEpoch = r.davRevision("current_key_epoch"),
                            resourceRevision = r.davRevision("resource_revision"),
                            formatVersion = r.getValue("format_version").jsonPrimitive.int,
                            deleted = r.davFlag("deleted"),
                        ).also {
                            // A record can't name the team itself. Its bound revision and epoch
                            // can't exceed its current ones, those can't exceed the snapshot's,
                            // and its resource revision can't pass the row's revision.
                            require(it.id != team && it.boundRevision in 1..it.revision &&
                                it.revision <= snapshot.revision &&
                                it.boundEpoch in 1..it.keyEpoch &&
                                it.keyEpoch <= snapshot.keyEpoch &&
                                it.resourceRevision in 0..revision &&
                                it.formatVersion in 1..<65536)
                        }
                    }
                    require(members.size <= 10_000 && members.map { it.id }.distinct().size == members.size)
                    // accepted_revision is optional; when it is present, it caps every record's
                    // resource revision, so accepted 5 rejects a record at 6.
                    val accepted = row["accepted_revision"]?.jsonPrimitive?.long
                    require(accepted == null || (accepted in 0..revision &&
                        members.all { it.resourceRevision <= accepted }))
                    MorgaDavTeamResource(
                        row.davText("uri"), revision, row.davFlag("deleted"),
                        row.davFlag("pending"), members, accepted,
                    )
                }
                // Every URI must sort after the cursor, which keeps each page moving forward.
                require(rows.size <= 100 && rows.map { it.uri }.distinct().size == rows.size &&
                    rows.all { it.uri > after })
                val more = root.davFlag("has_more")
                val next = root.davText("next_after")
                val uri = rows.lastOrNull()?.uri ?: after
                // next_after must be the last row's URI, or the unchanged cursor on an empty page;
                // an empty page claiming more would loop forever.
                require(next == uri && (!more || rows.isNotEmpty()))
                Triple(rows, more, current)
            }
            all += page.first
            require(all.size <= 100_000 && all.map { it.uri }.distinct().size == all.size)
            dav = page.third
            after = page.first.lastOrNull()?.uri ?: after
            if (!page.second) return all
        }
    }

    /**
     * Fetches the exact listed revision and throws if its deletion state differs from the
     * listing's.
     */
    suspend fun resource(state: MorgaDavTeamResource): MorgaDavRawResource {
        val result = MorgaHostedDavResources(http, collection, epoch)
            .resource(state.uri, state.revision)
        require(result.deleted == state.deleted)
        return result
    }
}
