package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class MorgaHostedDavTeamCalendars(
    private val collection: MorgaOwnedCollection,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavTeamReceipt) -> Unit) -> Unit,
    private val teamId: String,
    private val http: MorgaHostedDavHttp,
    private val transport: MorgaHostedDavTeamTransport,
) {
    /**
     * Runs one team calendar operation: records the pending operation,
     * encrypts the prepared changes, applies them and then lets pending
     * operations be recovered.
     */
    private suspend fun execute(
        snapshot: MorgaDavTeamSnapshot,
        action: String,
        uri: String,
        dav: Long,
        prepared: TeamCalendarOriginalPreparation?,
        bindings: List<MorgaDavTeamApplied>,
        raw: String?,
        choice: MorgaDavConflictResolution? = null,
        rebind: MorgaDavTeamRebind? = null,
    ): MorgaDavTeamReceipt {
        val changes = prepared?.changes.orEmpty()
        val source = prepared?.source
        // Sent records list the changes followed by the source, if any; with no preparation the
        // list is empty.
        val sent = (changes + listOfNotNull(source)).map {
            MorgaDavTeamSentRecord(it.id, it.revision, it.formatVersion, it.deleted)
        }
        // The metadata revision falls back to 0 when the snapshot carries no metadata.
        val pending = MorgaDavPendingOperation(
            newCalendarRecordId(),
            collection.id,
            collection.keyEpoch,
            action,
            uri,
            dav,
            0L,
            emptyList(),
            resolution = choice,
            team = MorgaDavPendingTeam(
                teamId,
                snapshot.revision,
                snapshot.keyEpoch,
                snapshot.bufferRevision,
                sent,
                snapshot.metadata?.revision ?: 0L,
                prepared?.metadata != null,
            ),
        )
        val encrypted = Json.parseToJsonElement(
            transport.encrypt(snapshot, changes, source, prepared?.metadata),
        ).jsonObject
        // Encryption runs before begin, so a failing encrypt leaves no pending operation recorded;
        // apply receives whatever begin returned.
        val durable = begin(pending)
        val receipt = MorgaHostedDavTeamOperations(http).apply(
            pending,
            encrypted,
            bindings,
            raw?.let { calendarOriginalBase64(it.encodeToByteArray()) },
            durable,
            rebind,
        )
        // Recovery runs only after apply returns; if apply throws, recovery is skipped for this
        // call.
        recover(::finish)
        return receipt
    }
}
