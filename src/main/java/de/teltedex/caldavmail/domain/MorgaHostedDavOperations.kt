/*
 * Sends one collection's operations for a fixed epoch to the dav-sync.php endpoint as JSON and
 * decodes the replies. emptySource, retireMoved, publish and receive each check their own
 * arguments and build action-specific fields. They then call apply, which wraps those fields in a
 * shared envelope, sends through the optional durability layer, and decodes and validates the
 * receipt. recoveryStatus and retiredStatus look up or cancel a pending operation and read its
 * state through decodeRecovery. The two builder extensions check reference and deferred
 * calendar-event records against the batch's changes and write them sorted by id.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * collectionId and epoch are fixed per instance and written into every request; apply and both
 * status calls reject input that names another collection or epoch.
 */
internal class MorgaHostedDavOperations(
    private val http: MorgaHostedDavHttp,
    private val collectionId: String,
    private val epoch: Long,
) {
    suspend fun emptySource(operation: String, uri: String, expectedSyncRevision: Long, changes: List<MorgaSyncChange>, files: List<String>, durability: MorgaHostedDavDurability): MorgaDavOperationReceipt {
        // Exactly one change may be the non-deleted calendar.source whose id is collectionId, and
        // every other change must be a deleted calendar.event. For example, the source plus two
        // deleted events passes, but a second source change or any live event fails.
        require(changes.count { it.type == "calendar.source" && it.id == collectionId && !it.deleted } == 1 && changes.all { it.type == "calendar.source" && it.id == collectionId && !it.deleted || it.type == "calendar.event" && it.deleted })
        // The dav revision is always 0 here. changes cannot be empty because the count above is 1,
        // so apply's non-empty check passes.
        return apply(operation, "empty_source", uri, 0L, expectedSyncRevision, changes, files, durability, buildJsonObject { })
    }
    suspend fun retireMoved(operation: String, uri: String, expectedDavRevision: Long, expectedSyncRevision: Long, durability: MorgaHostedDavDurability, discardPending: Boolean = false): MorgaDavOperationReceipt {
        // Retiring needs an existing resource, so the expected dav revision must be positive.
        require(expectedDavRevision > 0L)
        // This goes out as a publish carrying the retire_moved flag. discard_moved_dav is added
        // only when discardPending is true, and changes is null, so no sync records are checked in
        // the receipt.
        val fields = buildJsonObject { put("retire_moved", true); if (discardPending) put("discard_moved_dav", true) }
        return apply(operation, "publish", uri, expectedDavRevision, expectedSyncRevision, null, emptyList(), durability, fields)
    }
    suspend fun publish(operation: String, uri: String, expectedDavRevision: Long, expectedSyncRevision: Long, resourceBase64: String?, bindings: List<MorgaDavPublicationBinding>, changes: List<MorgaSyncChange>? = null, files: List<String> = emptyList(), durability: MorgaHostedDavDurability? = null, references: List<MorgaDavReferenceUpdate> = emptyList(), deferred: List<MorgaDavDeferredUpdate> = emptyList()): MorgaDavOperationReceipt {
        // Bindings must be non-empty, have unique (type, id) pairs and non-negative revisions. A
        // null resourceBase64 means a delete, which needs an existing resource. For example,
        // resourceBase64 null with expectedDavRevision 0 fails.
        require(bindings.isNotEmpty() && bindings.map { it.type to it.id }.distinct().size == bindings.size && bindings.all { it.revision >= 0L } && (resourceBase64 != null || expectedDavRevision > 0L))
        // A bound id may not also appear among the reference or deferred updates.
        require(bindings.none { binding -> references.any { it.id == binding.id } || deferred.any { it.id == binding.id } })
        val allChanges = changes.orEmpty()
        // References are written before deferred updates, and both are checked against the same
        // change list. "deleted" is true exactly when no resource body is given, and records keep
        // the caller's binding order.
        val fields = buildJsonObject { putReferenceUpdates(uri, references, allChanges); putDeferredUpdates(uri, references, deferred, allChanges); put("deleted", resourceBase64 == null); resourceBase64?.let { put("resource_base64", it) }; put("records", buildJsonArray { bindings.forEach { add(buildJsonObject { put("type", it.type); put("id", it.id); put("revision", it.revision) }) } }) }
        // changes is passed on as given, so null means no changes while an explicit empty list is
        // rejected in apply.
        return apply(operation, "publish", uri, expectedDavRevision, expectedSyncRevision, changes, files, durability, fields)
    }

    suspend fun receive(operation: String, uri: String, expectedDavRevision: Long, expectedSyncRevision: Long, changes: List<MorgaSyncChange>, files: List<String> = emptyList(), resolution: MorgaDavConflictResolution? = null, durability: MorgaHostedDavDurability? = null, references: List<MorgaDavReferenceUpdate> = emptyList(), deferred: List<MorgaDavDeferredUpdate> = emptyList()): MorgaDavOperationReceipt {
        // Receiving needs an existing resource and at least one change.
        require(expectedDavRevision > 0L && changes.isNotEmpty())
        // The resolution is sent only when given, encoded as its wireValue.
        val fields = buildJsonObject { putReferenceUpdates(uri, references, changes); putDeferredUpdates(uri, references, deferred, changes); if (resolution != null) put("resolution", resolution.wireValue) }
        return apply(operation, "receive", uri, expectedDavRevision, expectedSyncRevision, changes, files, durability, fields)
    }

    private suspend fun apply(operation: String, action: String, uri: String, expectedDavRevision: Long, expectedSyncRevision: Long, changes: List<MorgaSyncChange>?, files: List<String>, durability: MorgaHostedDavDurability?, fields: JsonObject): MorgaDavOperationReceipt {
        // Blank operation or uri, a non-positive epoch or negative expected revisions fail before
        // anything is sent.
        require(operation.isNotBlank() && uri.isNotBlank() && epoch > 0L && expectedDavRevision >= 0L && expectedSyncRevision >= 0L)
        // At most 10000 file names are allowed, with no duplicates, each exactly 64 lowercase hex
        // characters.
        require(files.size <= 10000 && files.distinct().size == files.size && files.all { Regex("[a-f0-9]{64}").matches(it) })
        // null means "no changes"; an empty list is rejected so the two cases stay distinct.
        require(changes == null || changes.isNotEmpty())
        val allChanges = changes.orEmpty()
        // Every change must belong to this collection and expect a revision no newer than
        // expectedSyncRevision. For example, expectedRevision 8 with expectedSyncRevision 7 fails.
        require(allChanges.all { it.collectionId == collectionId && it.expectedRevision <= expectedSyncRevision })
        val body = buildJsonObject {
            put("operation_id", operation)
            put("action", action)
            put("collection_id", collectionId)
            put("epoch", epoch)
            put("uri", uri)
            put("expected_dav_revision", expectedDavRevision)
            put("expected_sync_revision", expectedSyncRevision)
            // Files are sorted so the body does not depend on caller order.
            put("files", JsonArray(files.sorted().map(::JsonPrimitive)))
            // Action fields are copied last, so a key that repeats an envelope key replaces the
            // envelope value.
            fields.forEach { (key, value) -> put(key, value) }
        }
        val request = MorgaDavRequest("POST", "dav-sync.php", body = body, changes = changes)
        // The same closure serves the durable and the direct path. It decodes the reply for this
        // action and validates it against the expected revisions and one record per change.
        val send: suspend (MorgaDavRequest) -> MorgaDavOperationReceipt = { current ->
            http.request(current) { root ->
                decodeMorgaDavOperationReceipt(root, action).also { receipt ->
                    val records = allChanges.map { CollectionRecord(it.type, it.id, "", it.expectedRevision) }
                    validateMorgaDavReceipt(receipt, action, expectedDavRevision, expectedSyncRevision, records)
                }
            }
        }
        // Falls back to a direct send when there is no durability or it yields no receipt.
        return durability?.dispatch(request, send) ?: send(request)
    }

    suspend fun recoveryStatus(pending: MorgaDavPendingOperation, seal: Boolean): MorgaDavRecoveryStatus {
        require(pending.collectionId == collectionId && pending.epoch == epoch)
        // With seal, a POST asks the server to cancel the operation; without it, a GET only reads
        // its state. The client fingerprint is sent on the POST only when the pending operation
        // has one.
        val request = if (seal) MorgaDavRequest("POST", "dav-sync.php", body = buildJsonObject { put("action", "cancel"); put("operation_id", pending.id); put("collection_id", collectionId); put("epoch", epoch); pending.fingerprint?.let { put("client_fingerprint", it) } }) else MorgaDavRequest("GET", "dav-sync.php", mapOf("view" to "operation", "operation_id" to pending.id, "collection_id" to collectionId, "epoch" to epoch.toString()))
        // Accepted states are missing, cancelled and committed; any other status fails in
        // decodeRecovery.
        return http.request(request) { decodeRecovery(it, pending, setOf("missing", "cancelled", "committed")) }
    }

    suspend fun retiredStatus(pending: MorgaDavPendingOperation): MorgaDavRecoveryStatus {
        require(pending.collectionId == collectionId && pending.epoch == epoch)
        // This asks about an operation from a closed epoch, so the accepted states differ from
        // recoveryStatus: unresolved replaces missing.
        val request = MorgaDavRequest("POST", "dav-sync.php", body = buildJsonObject { put("action", "retired_operation"); put("operation_id", pending.id); put("collection_id", collectionId); put("epoch", epoch); pending.fingerprint?.let { put("client_fingerprint", it) } })
        return http.request(request) { root ->
            require(root.davFlag("epoch_closed"))
            // epochClosed is set to true on the result after decoding.
            decodeRecovery(root, pending, setOf("unresolved", "cancelled", "committed")).copy(epochClosed = true)
        }
    }

    private fun decodeRecovery(root: JsonObject, pending: MorgaDavPendingOperation, allowed: Set<String>): MorgaDavRecoveryStatus {
        // The reply must echo this operation id and this instance's epoch.
        require(root.davText("operation_id") == pending.id && root.davRevision("epoch") == epoch)
        val status = root.davText("status"); require(status in allowed)
        // A committed result is read as an operation receipt when the pending operation has no
        // team, and as a team receipt otherwise. So at most one of receipt and team is non-null.
        // Both are marked replayed and validated against the pending operation.
        val receipt = if (status == "committed" && pending.team == null) decodeMorgaDavOperationReceipt(root.getValue("result").jsonObject, pending.action, replayed = true).also { pending.validateReceipt(it) } else null
        val team = if (status == "committed" && pending.team != null) decodeMorgaDavTeamReceipt(root.getValue("result").jsonObject, pending.action, replayed = true).also { it.validate(pending) } else null
        // A result object is only allowed alongside the committed status.
        require(status == "committed" || !root.containsKey("result"))
        return MorgaDavRecoveryStatus(status, root.davOptionalText("client_fingerprint"), receipt, team)
    }
}

internal fun JsonObjectBuilder.putDeferredUpdates(
    uri: String?,
    references: List<MorgaDavReferenceUpdate>,
    deferred: List<MorgaDavDeferredUpdate>,
    changes: List<MorgaSyncChange>,
) {
    // References and deferred updates together are capped at 10000, and deferred ids must be
    // unique and disjoint from reference ids.
    require(references.size + deferred.size <= 10000)
    require(deferred.map { it.id }.distinct().size == deferred.size)
    require(references.none { ref -> deferred.any { it.id == ref.id } })
    // associateBy keeps the last change for a repeated id. Deleted changes are accepted here,
    // unlike in references. For example, uri "b", resourceRevision 3, boundRevision 2 and revision
    // 5 passes only if uri is not this request's uri and the event change for that id expects
    // revision 5.
    val calendar = changes.filter { it.type == "calendar.event" }
        .associateBy { it.id }
    // Each record is either unbound or bound to a different resource.
    require(
        deferred.all { value ->
            value.id.isNotBlank() &&
                value.revision >= 0 &&
                value.boundRevision >= 0 &&
                value.boundRevision <= value.revision &&
                (
                    (value.uri == null &&
                        value.resourceRevision == 0L &&
                        value.boundRevision == 0L) ||
                        (
                            !value.uri.isNullOrBlank() &&
                                value.uri != uri &&
                                value.resourceRevision > 0L &&
                                value.boundRevision > 0L
                        )
                    ) &&
                    calendar[
                        value.id,
                    ]?.expectedRevision == value.revision
        },
    )
    // The key is left out entirely when there are no deferred updates.
    if (deferred.isNotEmpty()) {
        put(
            "deferred_records",
            buildJsonArray {
                // Sorting by id gives a stable array order; a null uri is written as JSON null.
                deferred.sortedBy { it.id }.forEach { value ->
                    add(
                        buildJsonObject {
                            put("type", "calendar.event")
                            put("id", value.id)
                            put("revision", value.revision)
                            put("uri", value.uri)
                            put("resource_revision", value.resourceRevision)
                            put("bound_revision", value.boundRevision)
                        },
                    )
                }
            },
        )
    }
}

internal fun JsonObjectBuilder.putReferenceUpdates(
    uri: String?,
    updates: List<MorgaDavReferenceUpdate>,
    changes: List<MorgaSyncChange>,
) {
    // Reference ids must be unique and at most 10000 are allowed.
    require(updates.size <= 10000)
    require(updates.map { it.id }.distinct().size == updates.size)
    val calendar = changes.filter { it.type == "calendar.event" }
        .associateBy { it.id }
    // A reference needs a positive revision and a matching non-deleted event change with the same
    // expected revision. It is either unbound (null uri, resourceRevision 0) or bound to another
    // uri with a positive resourceRevision. For example, revision 4 with a deleted change for that
    // id fails.
    require(
        updates.all { update ->
            update.id.isNotBlank() &&
                update.revision > 0 &&
                (
                    (update.uri == null && update.resourceRevision == 0L) ||
                        (
                            !update.uri.isNullOrBlank() &&
                                update.uri != uri &&
                                update.resourceRevision > 0L
                            )
                    ) &&
                calendar[
                    update.id,
                ]?.let { !it.deleted && it.expectedRevision == update.revision } == true
        },
    )
    // The key is left out entirely when there are no references.
    if (updates.isNotEmpty()) {
        put(
            "reference_records",
            buildJsonArray {
                // Sorting by id gives a stable array order; a null uri is written as JSON null.
                updates.sortedBy { it.id }.forEach { update ->
                    add(
                        buildJsonObject {
                            put("type", "calendar.event")
                            put("id", update.id)
                            put("revision", update.revision)
                            put("uri", update.uri)
                            put("resource_revision", update.resourceRevision)
                        },
                    )
                }
            },
        )
    }
}

/**
 * The revision is read from dav_revision for receive and from revision for every other action.
 * Each applied entry supplies type, id and revision, and current_revision goes to
 * morgaSyncApplyResult. When replayed is given, as recovery does with true, it overrides the
 * reply's replayed flag.
 */
fun decodeMorgaDavOperationReceipt(
    root: JsonObject,
    action: String,
    replayed: Boolean? = null,
): MorgaDavOperationReceipt = MorgaDavOperationReceipt(
    root.davRevision(if (action == "receive") "dav_revision" else "revision"),
    morgaSyncApplyResult(
        root.getValue("applied").jsonArray.map { element ->
            val value = element.jsonObject
            MorgaSyncAppliedRecord(
                value.davText("type"),
                value.davText("id"),
                value.davRevision("revision"),
            )
        },
        root.davRevision("current_revision"),
    ),
    replayed ?: root.davFlag("replayed"),
)
