/*
 * Sends one pending team-calendar operation to the hosted DAV sync endpoint and decodes the
 * server's receipt. apply checks the pending operation, record bindings, encrypted team payload
 * and optional rebind against rules that depend on the action. It then builds a JSON body and
 * hands a POST to dav-sync.php to durability.dispatchTeam. Each response is decoded by
 * decodeMorgaDavTeamReceipt and validated against the same pending operation.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class MorgaHostedDavTeamOperations(private val http: MorgaHostedDavHttp) {
    suspend fun apply(
        pending: MorgaDavPendingOperation,
        encrypted: JsonObject,
        bindings: List<MorgaDavTeamApplied>,
        rawBase64: String?,
        durability: MorgaHostedDavDurability,
        rebind: MorgaDavTeamRebind? = null,
    ): MorgaDavTeamReceipt {
        pending.validate()
        val calendar = pending.team ?: throw IllegalArgumentException("Required value was null.")
        // Binding ids must be unique and must not repeat the team calendar's own id; for example,
        // ids [a, a] are rejected.
        require(bindings.map { it.id }.distinct().size == bindings.size && bindings.none { it.id == calendar.id })
        // Each binding revision must lie between 0 and the calendar's revision: with a calendar
        // revision of 5, a binding at 6 fails.
        require(bindings.all { hostedTeamId.matches(it.id) && it.revision in 0..calendar.revision })
        // Deferred records are the calendar's records, other than the calendar entry itself, that
        // no binding covers in this call.
        val deferred = calendar.records.filter { row -> row.id != calendar.id && bindings.none { it.id == row.id } }
        // Outside team_source, records that stay deferred require a source entry in the encrypted
        // payload.
        require(pending.action == "team_source" || deferred.isEmpty() || encrypted["source"] != null)
        // Outside team_source, a call with no bindings needs a source entry, and it may carry raw
        // data only when the action is team_receive.
        require(
            pending.action == "team_source" || bindings.isNotEmpty() ||
                (encrypted["source"] != null && (pending.action == "team_receive" || rawBase64 == null)),
        )
        require(pending.action != "team_source" || (bindings.isEmpty() && rawBase64 == null))
        require(pending.action != "team_receive" || rawBase64 == null)
        // A rebind is accepted only for a team_receive that has a source and at least one binding,
        // and it is checked against the pending uri.
        if (rebind != null) {
            require(pending.action == "team_receive" && encrypted["source"] != null && bindings.isNotEmpty())
            rebind.validate(pending.uri)
        }
        val body = buildJsonObject {
            put("operation_id", pending.id)
            put("collection_id", pending.collectionId)
            put("epoch", pending.epoch)
            put("action", pending.action)
            put("uri", pending.uri)
            put("expected_dav_revision", pending.expectedDavRevision)
            // Deferred records are added to the encrypted team object as id and revision pairs,
            // except for team_source or when none remain.
            put(
                "team",
                if (pending.action == "team_source" || deferred.isEmpty()) encrypted else JsonObject(
                    encrypted +
                        ("deferred_records" to buildJsonArray { deferred.forEach { add(buildJsonObject { put("id", it.id); put("revision", it.revision) }) } }),
                ),
            )
            if (pending.action != "team_source") {
                put(
                    "records",
                    buildJsonArray {
                        bindings.forEach { record ->
                            add(buildJsonObject { put("id", record.id); put("revision", record.revision) })
                        }
                    },
                )
            }
            if (pending.action == "team_publish") {
                // For team_publish, a null rawBase64 marks the resource as deleted; otherwise its
                // content is sent.
                put("deleted", rawBase64 == null)
                if (rawBase64 != null) put("resource_base64", rawBase64)
            }
            pending.resolution?.let { put("resolution", it.wireValue) }
            if (rebind != null) {
                put("rebind_from", buildJsonObject { put("uri", rebind.uri); put("revision", rebind.revision) })
            }
        }
        return durability.dispatchTeam(
            MorgaDavRequest("POST", "dav-sync.php", body = body),
        ) { request ->
            http.request(request) { response ->
                decodeMorgaDavTeamReceipt(response, pending.action).also { it.validate(pending) }
            }
        }
    }
}


/**
 * An explicit replayed argument overrides the reply's own flag, and a missing
 * team_metadata_revision becomes 0.
 */
internal fun decodeMorgaDavTeamReceipt(root: JsonObject, action: String, replayed: Boolean? = null): MorgaDavTeamReceipt =
    MorgaDavTeamReceipt(
        // "team_receive" replies carry the revision under "dav_revision" instead of "revision"
        root.davRevision(if (action == "team_receive") "dav_revision" else "revision"),
        root.davText("team_calendar_id"),
        root.davRevision("team_revision"),
        root.davRevision("team_key_epoch"),
        root.getValue("applied").jsonArray.map { value ->
            MorgaDavTeamApplied(
                value.jsonObject.davText("id"),
                value.jsonObject.davRevision("revision"),
            )
        },
        replayed ?: root.davFlag("replayed"),
        root["team_metadata_revision"]?.jsonPrimitive?.long ?: 0L,
    )
