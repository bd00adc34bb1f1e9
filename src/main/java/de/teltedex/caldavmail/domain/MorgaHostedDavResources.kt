/*
 * Reads and checks sync data for one DAV collection, fixed to one collection id and epoch and
 * sharing one MorgaHostedDavHttp. The paged views (departures, current resources, pending changes
 * and private records) each send a cursor and a limit. They decode the reply and reject any page
 * whose epoch, revisions, ordering or cursor disagree with the request. All JSON views go through
 * read, which adds collection_id and epoch to the query and checks the echoed epoch before
 * decoding. The file helpers pass the same http, id and epoch on to MorgaHostedDavFiles.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MorgaHostedDavResources(
    private val http: MorgaHostedDavHttp, private val collectionId: String,
    private val epoch: Long,
) {
    /**
     * Rejects a blank collection id or a non-positive epoch at construction, so every request
     * built later carries these identity values.
     */
    init { require(collectionId.isNotBlank() && epoch > 0) }

    // Pages through all departures at the expected sync revision until the server reports no more.
    suspend fun departures(expectedSync: Long): List<CollectionDeparture> {
        // seen collects (type, id) pairs across all pages, so a departure repeated on a later page
        // fails; after is the revision cursor and starts at 0.
        val rows = mutableListOf<CollectionDeparture>(); val seen = HashSet<Pair<String,String>>(); var after=0L
        while (true) {
            val (pageRows, more, next) = read(mapOf("view" to "departures", "after" to "$after", "limit" to "100",
                "expected_sync_revision" to "$expectedSync")) { root ->
                require(root.davRevision("epoch") == epoch && root.davRevision("sync_revision") == expectedSync)
                val decoded=root.getValue("departures").jsonArray.map{it.jsonObject.run{CollectionDeparture(davText("type"),davText("id"),davRevision("revision"))}}
                var previous=after
                // Revisions must strictly rise within a page and stay in (after, expectedSync];
                // with after 5 and expectedSync 20, the revisions 6, 9, 20 pass, while 9, 9 or 21
                // fail.
                decoded.forEach { require(it.type in setOf("contact.card", "calendar.event") && it.id.isNotBlank() && it.revision>previous && it.revision<=expectedSync); previous=it.revision }
                val page=root.davFlag("has_more"); val cursor=root.davRevision("next_after")
                // next_after must equal the last revision on the page, or the old cursor if the
                // page is empty, and has_more is accepted only with rows, so each further loop
                // starts from a higher cursor.
                require(decoded.size<=100 && cursor==previous && (!page || decoded.isNotEmpty())); Triple(decoded,page,cursor)
            }
            pageRows.forEach { require(seen.add(it.type to it.id)) }; rows += pageRows; after = next
            // Caps the total at 100000 departures; a server that keeps reporting has_more beyond
            // that makes the call throw IllegalArgumentException.
            require(rows.size <= 100000); if (!more) return rows
        }
    }

    /**
     * Only this factory scopes files to an operation and expected revision; publishedFiles and
     * collectionFiles pass null for the parts they leave open.
     */
    fun preparingFiles(operation: String, uri: String, expectedRevision: Long) =
        MorgaHostedDavFiles(http, collectionId, epoch, operation, uri, expectedRevision)
    fun publishedFiles(uri: String) = MorgaHostedDavFiles(http, collectionId, epoch, null, uri, null)
    fun collectionFiles() = MorgaHostedDavFiles(http, collectionId, epoch, null, null, null)
    internal fun operations() = MorgaHostedDavOperations(http, collectionId, epoch)

    suspend fun records(after: Long = 0, limit: Int = 50, expectedSyncRevision: Long? = null): MorgaDavPrivatePage {
        require(after >= 0 && limit in 1..100)
        // Only the checks after the fetch sit inside the try; a failed require, check or missing
        // element there is rethrown as MorgaDavInvalidResponse.
        val page = http.records(collectionId, epoch, after, limit, expectedSyncRevision); return try {
        require(page.epoch == epoch && page.davRevision >= 0 && page.records.size <= limit)
        if (expectedSyncRevision != null) require(page.syncRevision == expectedSyncRevision)
        // The value that validateCollectionPage returns must equal page.nextAfter, and the page
        // may hold no duplicate (type, id) pairs or records from another collection.
        val last = validateCollectionPage(MorgaSyncBatch(page.records, page.syncRevision, page.hasMore), after)
        require(last == page.nextAfter && page.records.map { it.type to it.id }.distinct().size == page.records.size &&
            page.records.all { it.collectionId == collectionId && it.type in setOf("calendar.source", "calendar.event", "contact.card", "contact.addressbook") })
        page
        } catch (e: IllegalArgumentException) { throw MorgaDavInvalidResponse() } catch (e: IllegalStateException) { throw MorgaDavInvalidResponse() } catch (e: NoSuchElementException) { throw MorgaDavInvalidResponse() }
    }

    private suspend fun <T> read(query: Map<String, String>, decode: (JsonObject) -> T): T =
        http.request(MorgaDavRequest("GET", "dav-sync.php", query + mapOf("collection_id" to collectionId, "epoch" to "$epoch"))) {
            require(it.davRevision("epoch") == epoch); decode(it)
        }

    suspend fun current(afterUri: String = "", limit: Int = 50, snapshot: MorgaDavStatePage? = null): MorgaDavStatePage {
        // A non-empty afterUri needs a snapshot, so continuing past the first page pins the DAV
        // and sync revisions seen earlier; the snapshot must belong to this epoch.
        require(limit in 1..100 && (afterUri.isEmpty() || snapshot != null) && (snapshot == null || snapshot.epoch == epoch))
        val query = mutableMapOf("view" to "current", "after_uri" to afterUri, "limit" to "$limit")
        if (snapshot != null) { query["expected_dav_revision"] = "${snapshot.davRevision}"; query["expected_sync_revision"] = "${snapshot.syncRevision}" }
        return read(query) { root ->
        val resources = root.getValue("resources").jsonArray.map { item ->
            item.jsonObject.run {
                val records = getValue("records").jsonArray.map { relation ->
                    relation.jsonObject.run {
                        val type=davText("type"); val id=davText("id"); val boundRevision=davRevision("bound_revision")
                        val resourceRevision=davRevision("resource_revision"); val currentRevision=davRevision("current_revision")
                        val version=getValue("format_version").jsonPrimitive.int
                        require(version in 1..65535)
                        MorgaDavRecordBinding(type, id, boundRevision, resourceRevision, currentRevision, version, davFlag("deleted"))
                    }
                }
                MorgaDavResourceState(davText("uri"), davRevision("revision"), davFlag("deleted"), davOptionalText("etag"),
                    davOptionalText("content_hash"), davFlag("pending"), records)
            }
        }
        val result=MorgaDavStatePage(epoch, root.davRevision("current_revision"), root.davRevision("sync_revision"), resources,
            root.davFlag("has_more"), root.davText("next_after"))
        require(resources.size <= limit && resources.map { it.uri }.distinct().size == resources.size)
        // Each uri must be non-empty, differ from the cursor and have a revision in
        // 1..current_revision; each binding needs bound <= current <= sync revision and a resource
        // revision in 1..the resource's revision.
        resources.forEach { resource -> require(resource.uri.isNotEmpty() && resource.uri != afterUri && resource.revision in 1..result.davRevision)
            resource.records.forEach { record -> require(record.boundRevision <= record.currentRevision && record.currentRevision <= result.syncRevision &&
                record.resourceRevision in 1..resource.revision) } }
        // next_after must be the last uri on the page, or the unchanged afterUri when the page is
        // empty.
        require(!result.hasMore || resources.isNotEmpty()); require(result.nextAfter==(resources.lastOrNull()?.uri ?: afterUri))
        // With a snapshot, the reply's revisions must match it exactly, so all pages of one walk
        // describe a single state.
        require(snapshot == null || (result.davRevision == snapshot.davRevision && result.syncRevision == snapshot.syncRevision))
        result }
    }
    suspend fun pending(after: Long = 0, limit: Int = 50): MorgaDavPendingPage {
        require(after >= 0 && limit in 1..100)
        return read(mapOf("view" to "pending", "after" to "$after", "limit" to "$limit")) { root ->
        val changes=root.getValue("changes").jsonArray.map { raw(it.jsonObject) }
        val result=MorgaDavPendingPage(epoch, root.davRevision("current_revision"), changes, root.davFlag("has_more"), root.davRevision("next_after"))
        require(after <= result.currentRevision && changes.size <= limit)
        var previous=after
        // The ordering rule is the one departures uses; with after 3 and current 10, the revisions
        // 4 and 7 pass, and next_after must then be 7.
        changes.forEach { require(it.revision > previous && it.revision <= result.currentRevision); previous = it.revision }
        require(result.nextAfter==previous && (!result.hasMore || changes.isNotEmpty())); result }
    }
    suspend fun resource(uri: String, revision: Long): MorgaDavRawResource {
        require(uri.isNotBlank() && revision > 0)
        // The decoded resource must echo the requested uri and revision exactly, and raw adds its
        // own revision and content checks.
        return read(mapOf("view" to "resource", "uri" to uri, "expected_dav_revision" to "$revision")) { raw(it).also { raw -> require(raw.uri == uri && raw.revision == revision) } }
    }
    // A deleted resource carries no content; a live one must.
    private fun raw(value: JsonObject) = value.run { MorgaDavRawResource(davText("uri"), davRevision("revision"), davFlag("deleted"), davOptionalText("etag"), davOptionalText("resource_base64")) }
        .also { require(it.revision > 0 && it.deleted == (it.resourceBase64 == null)) }
}
