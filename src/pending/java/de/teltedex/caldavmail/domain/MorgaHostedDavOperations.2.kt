package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Deferred records may match deleted changes and may carry revision 0, unlike reference updates,
 * but the expected revision must still match.
 */
internal fun JsonObjectBuilder.putDeferredUpdates(
    uri: String?,
    references: List<MorgaDavReferenceUpdate>,
    deferred: List<MorgaDavDeferredUpdate>,
    changes: List<MorgaSyncChange>,
) {
    // The 10000 cap counts reference and deferred records together, so it bounds the combined
    // payload.
    require(references.size + deferred.size <= 10000)
    require(deferred.map { it.id }.distinct().size == deferred.size)
    // A record may not be both a reference update and a deferred update, so each id reaches only
    // one of the two arrays.
    require(references.none { ref -> deferred.any { it.id == ref.id } })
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
    // Both empty deferred and empty reference lists leave their key out of the JSON instead of
    // writing an empty array.
    if (deferred.isNotEmpty()) {
        put(
            "deferred_records",
            buildJsonArray {
                // Sorting by id makes the output order independent of input order, so equal inputs
                // serialize identically.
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
    require(updates.size <= 10000)
    require(updates.map { it.id }.distinct().size == updates.size)
    val calendar = changes.filter { it.type == "calendar.event" }
        .associateBy { it.id }
    // Each update must match a non-deleted calendar.event change at the same expected revision; an
    // id with no matching change fails.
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
    if (updates.isNotEmpty()) {
        put(
            "reference_records",
            buildJsonArray {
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

fun decodeMorgaDavOperationReceipt(
    root: JsonObject,
    action: String,
    replayed: Boolean? = null,
): MorgaDavOperationReceipt = MorgaDavOperationReceipt(
    davRevision(root, if (action == "receive") "dav_revision" else "revision"),
    morgaSyncApplyResult(
        root.getValue("applied").jsonArray.map { element ->
            val value = element.jsonObject
            MorgaSyncAppliedRecord(
                davText(value, "type"),
                davText(value, "id"),
                davRevision(value, "revision"),
            )
        },
        davRevision(root, "current_revision"),
    ),
    replayed ?: davFlag(root, "replayed"),
)

fun validateMorgaDavReceipt(
    value: MorgaDavOperationReceipt,
    action: String,
    expectedDav: Long,
    expectedSync: Long,
    records: List<CollectionRecord>,
) {
    if (action == "empty_source") {
        // An empty source starts from DAV revision 0 and must still carry records; otherwise
        // nothing would advance.
        require(expectedDav == 0L && value.davRevision == 0L && records.isNotEmpty())
        // Every applied record must be newer than expectedSync, e.g. expectedSync 5 allows
        // revisions from 6 upward.
        require(
            value.sync.currentRevision > expectedSync &&
                value.sync.applied.orEmpty().all { it.revision > expectedSync },
        )
    } else {
        // Other actions need a positive DAV revision that never goes backwards; a receive must
        // land exactly on expectedDav.
        require(
            value.davRevision > 0L &&
                value.davRevision >= expectedDav &&
                (action != "receive" || value.davRevision == expectedDav),
        )
    }
    require(value.sync.currentRevision >= expectedSync)
    value.sync.validatedRevisions(records)
    // With no records, the sync revision must stay unchanged, so an empty batch cannot bump it.
    require(records.isNotEmpty() || value.sync.currentRevision == expectedSync)
}
