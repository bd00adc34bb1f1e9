/*
 * Stages a hosted-DAV sync operation in a per-user store so that an interrupted request can be
 * detected before it is retried. begin saves the pending operation, and only when the store holds
 * nothing for the user. dispatch handles collection operations and dispatchTeam handles
 * team-calendar operations. Each of them checks the outgoing request field by field against that
 * saved operation, saves a hex fingerprint of the request before sending, attaches the fingerprint
 * to the body, and saves the validated receipt afterwards. Every step compares with what begin
 * stored, so begin must complete first, and each operation can be dispatched only once.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Persists the hosted-DAV operation intent first, then the client fingerprint
 * and finally the validated server receipt, calling the guard around each step.
 * All steps run under the shared hosted-DAV operation mutex.
 */
class MorgaHostedDavDurability(
    private val userId: String,
    private val pending: MorgaDavPendingOperation,
    private val store: MorgaDavOperationStore,
    private val hash: suspend (String) -> String,
    private val guard: suspend () -> Unit,
) {
    suspend fun begin() = morgaHostedDavOperationMutex.withLock {
        guard(); pending.validate()
        // At most one operation per user can be in flight: any stored operation, or a pending
        // object that already carries a fingerprint or receipt, blocks a new start.
        check(
            pending.fingerprint == null && pending.receipt == null && pending.teamReceipt == null &&
                store.load(userId) == null,
        ) { "Bitte zuerst den ausstehenden DAV-Vorgang abschließen." }
        store.save(userId, pending); guard()
    }

    suspend fun dispatch(
        request: MorgaDavRequest,
        send: suspend (MorgaDavRequest) -> MorgaDavOperationReceipt,
    ): MorgaDavOperationReceipt = morgaHostedDavOperationMutex.withLock {
        guard()
        val resolution = pending.resolution
        require(pending.team == null)
        val loaded = store.load(userId)
        // The stored entry must equal this exact pending state and not yet be fingerprinted; any
        // other stored state means an earlier attempt stopped partway.
        check(loaded == pending && pending.fingerprint == null && pending.receipt == null) {
            "Dieser DAV-Vorgang benötigt zuerst die Wiederanlaufprüfung."
        }
        val body = requireNotNull(request.body)
        require(
            body.davText("operation_id") == pending.id &&
                body.davText("collection_id") == pending.collectionId &&
                body.davText("action") == pending.action && body.davText("uri") == pending.uri,
        )
        require(
            body.davRevision("epoch") == pending.epoch &&
                body.davRevision("expected_dav_revision") == pending.expectedDavRevision &&
                body.davRevision("expected_sync_revision") == pending.expectedSyncRevision,
        )
        // If the body has no resolution, the pending resolution must also be null. A resolution
        // that is present must be a JSON primitive, or the cast throws.
        require(body["resolution"]?.let { (it as JsonPrimitive).content } == resolution?.wireValue)
        val changes = request.changes.orEmpty()
        // Emptying a source may only touch the collection's own non-deleted source record and
        // deletions of calendar events.
        if (pending.action == "empty_source") {
            require(changes.all {
                (it.type == "calendar.source" && it.id == pending.collectionId && !it.deleted) ||
                    (it.type == "calendar.event" && it.deleted)
            })
        }
        require(changes.map { it.type to it.id }.toSet() == pending.records.map { it.type to it.id }.toSet())
        // single throws if a type/id pair occurs more than once in the pending records, so
        // duplicate records are rejected here.
        require(changes.all { change ->
            pending.records.single { it.type == change.type && it.id == change.id }.revision ==
                change.expectedRevision
        })

        // Each change becomes one encoded row. A missing collection id or cipher becomes an empty
        // field, and file ids are sorted so that their order does not change the fingerprint.
        val rows = changes.map { change ->
            CollectionFields.encode(*buildList {
                add(change.type); add(change.id); add(change.expectedRevision.toString())
                add(change.deleted.toString()); add(change.formatVersion.toString())
                add(change.collectionId.orEmpty()); add(change.cipher?.let {
                    CollectionFields.encode(*arrayOf(
                        it.vaultId, it.formatVersion.toString(), it.algorithm, it.nonce,
                        it.cipherText, it.tag, it.contentHash,
                    ))
                }.orEmpty())
                change.fileIds?.let { add(CollectionFields.encode("calendar-file-ids-v1", *it.sorted().toTypedArray())) }
            }.toTypedArray())
        }
        // The fingerprint input covers the versioned tag, the body's JSON text and all rows, so
        // any altered field yields a different hash.
        val encoded = CollectionFields.encode(*arrayOf(
            "hosted-dav-dispatch-v1", body.toString(), CollectionFields.encode(*rows.toTypedArray()),
        ))
        // The hash must decode to exactly 32 bytes. Each byte is masked to 0..255 and written as
        // two lowercase hex digits (-1 becomes "ff", 10 becomes "0a"), giving 64 characters.
        val fingerprint = calendarOriginalBytes(hash(encoded)).also { require(it.size == 32) }
            .joinToString(separator = "") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        // Only the format version of each record changes: the higher of the stored and the sent value is kept.
        val dispatched = pending.copy(
            records = pending.records.map { record ->
                record.copy(formatVersion = maxOf(record.formatVersion, changes.single {
                    it.type == record.type && it.id == record.id
                }.formatVersion))
            },
            fingerprint = fingerprint,
        )
        // Saved before sending: if the process stops after the request leaves, the stored
        // fingerprint marks that the server may already have applied it.
        store.save(userId, dispatched); guard()
        // The fingerprint is added only after hashing, so it never feeds into its own input.
        val sent = MorgaDavRequest(
            request.method, request.endpoint, request.query,
            body = JsonObject(body + ("client_fingerprint" to JsonPrimitive(fingerprint))),
            changes = request.changes,
        )
        // A receipt that fails validation throws here, which leaves the fingerprinted state stored
        // and no receipt saved.
        val receipt = send(sent).also(dispatched::validateReceipt)
        guard()
        store.save(userId, dispatched.copy(receipt = receipt)); guard()
        receipt
    }

    /**
     * For team calendars the records are read from the body's team object rather than from
     * request.changes, and only a POST to dav-sync.php is accepted.
     */
    suspend fun dispatchTeam(
        request: MorgaDavRequest,
        send: suspend (MorgaDavRequest) -> MorgaDavTeamReceipt,
    ): MorgaDavTeamReceipt = morgaHostedDavOperationMutex.withLock {
        guard(); pending.validate()
        val team = requireNotNull(pending.team)
        val loaded = store.load(userId)
        check(loaded == pending && pending.fingerprint == null && pending.teamReceipt == null) {
            "Dieser DAV-Vorgang benötigt zuerst die Wiederanlaufprüfung."
        }
        val body = requireNotNull(request.body)
        require(request.method == "POST" && request.endpoint == "dav-sync.php" && request.changes == null)
        require(
            body.davText("operation_id") == pending.id &&
                body.davText("collection_id") == pending.collectionId &&
                body.davText("action") == pending.action && body.davText("uri") == pending.uri,
        )
        require(
            body.davRevision("epoch") == pending.epoch &&
                body.davRevision("expected_dav_revision") == pending.expectedDavRevision,
        )
        require(body["resolution"]?.let { (it as JsonPrimitive).content } == pending.resolution?.wireValue)
        // Per-user sync fields are rejected so that a team request cannot also carry ordinary sync
        // changes.
        require("expected_sync_revision" !in body && "sync" !in body && "files" !in body)
        val fields = body.getValue("team") as JsonObject
        require(
            fields.davText("calendar_id") == team.id &&
                fields.davRevision("expected_revision") == team.revision &&
                fields.davRevision("key_epoch") == team.keyEpoch &&
                fields.davRevision("expected_buffer_revision") == team.bufferRevision,
        )
        // A present expected_metadata_revision must parse as a Long and match. An absent one is
        // accepted only for revision 0 with unchanged metadata.
        require(
            (fields["expected_metadata_revision"] as? JsonPrimitive)?.content?.toLong()
                ?.let { it == team.metadataRevision } ?: (team.metadataRevision == 0L && !team.metadataChanged),
        )
        require((fields["metadata"] != null) == team.metadataChanged)
        // A rebind is allowed only when receiving a team calendar together with its source record.
        body["rebind_from"]?.let { raw ->
            require(pending.action == "team_receive" && fields["source"] != null)
            val from = raw as JsonObject
            MorgaDavTeamRebind(from.davText("uri"), from.davRevision("revision")).validate(pending.uri)
        }
        fields["metadata"]?.let {
            val metadata = it as JsonObject
            require(
                metadata.davRevision("expected_revision") == team.metadataRevision &&
                    metadata.davRevision("key_epoch") == team.keyEpoch,
            )
        }
        // The source row is checked together with the changes, and each row must use the team's
        // key epoch.
        val sent = (fields.getValue("changes") as JsonArray).toList()
            .plus(listOfNotNull(fields["source"]))
            .map {
                val row = it as JsonObject
                require(row.davRevision("key_epoch") == team.keyEpoch)
                MorgaDavTeamSentRecord(
                    row.davText("id"), row.davRevision("expected_revision"),
                    row.davRevision("format_version").toInt(), row.davFlag("deleted"),
                )
            }
        // Matching both count and set ties every team record, by id, revision, format version and
        // deleted flag, to the sent rows.
        require(sent.size == team.records.size && sent.toSet() == team.records.toSet())
        // A source row is required exactly when the team records include the calendar's own id.
        require((fields["source"] != null) == team.records.any { it.id == team.id })
        fields["source"]?.let { require((it as JsonObject).davText("id") == team.id) }
        // Unlike dispatch, this fingerprint covers only the tag and the body, because the team
        // body already holds every record.
        val encoded = CollectionFields.encode(*arrayOf("hosted-dav-team-dispatch-v1", body.toString()))
        val fingerprint = calendarOriginalBytes(hash(encoded)).also { require(it.size == 32) }
            .joinToString(separator = "") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        val dispatched = pending.copy(fingerprint = fingerprint)
        store.save(userId, dispatched); guard()
        // This shadows the parameter, and no changes are attached to the outgoing request.
        val request = MorgaDavRequest(
            request.method, request.endpoint, request.query,
            body = JsonObject(body + ("client_fingerprint" to JsonPrimitive(fingerprint))),
        )
        // The team receipt is validated against the fingerprinted state before it is stored.
        val receipt = send(request).also { it.validate(dispatched) }
        guard()
        store.save(userId, dispatched.copy(teamReceipt = receipt)); guard()
        receipt
    }
}
