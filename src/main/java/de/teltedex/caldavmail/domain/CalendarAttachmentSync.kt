/*
 * Moves calendar attachment data between a stored event record and encrypted remote vault entries.
 * externalize validates the attachments, uploads each under an id computed from user id, data and
 * key, and reads it back to confirm decryption. It then encodes an envelope holding the format
 * marker, the record with data blanked, and the ids in attachment order. hydrate reverses this by
 * index and recomputes each id from the decrypted data.
 */
package de.teltedex.caldavmail.domain



/**
 * Per-attachment cap: 5 MiB, or 5,242,880 bytes; also the picker's default limit.
 */
internal const val CALENDAR_ATTACHMENT_MAX_BYTES = 5 * 1024 * 1024

/**
 * Combined cap per event, 20 MiB, summed as Long so it cannot overflow.
 */
internal const val CALENDAR_ATTACHMENTS_TOTAL_BYTES = 20 * 1024 * 1024

private val teamFileId = Regex("[a-f0-9]{64}")

/**
 * Matches 43 base64 characters plus one '=' pad, the length of a 32-byte value in base64.
 */
private val teamFileKey = Regex("[A-Za-z0-9+/]{43}=")

/**
 * Only inline attachments pass: each must have no team file reference and decodable data.
 */
internal fun validateCalendarAttachments(attachments: List<CalendarEventAttachment>) {
    validateCalendarAttachmentMetadata(attachments)
    attachments.forEach { attachment ->
        require(attachment.teamFile == null)
        validateCalendarAttachmentData(attachment.base64Data, attachment.size)
    }
}


private fun validateCalendarAttachmentMetadata(attachments: List<CalendarEventAttachment>) {
    // At most 20 attachments; an empty list passes every check.
    require(attachments.size <= 20) { "Höchstens 20 Terminanhänge sind möglich." }
    require(attachments.sumOf { it.size.toLong() } <= CALENDAR_ATTACHMENTS_TOTAL_BYTES) {
        "Terminanhänge dürfen zusammen höchstens 20 MB groß sein."
    }
    attachments.forEach { attachment ->
        require(attachment.fileName.isNotBlank() && attachment.mimeType.isNotBlank()) {
            "Dateiname oder Dateityp fehlt."
        }
        // Zero-byte attachments are allowed; the declared size is checked, not measured here.
        require(attachment.size in 0..CALENDAR_ATTACHMENT_MAX_BYTES) {
            "Terminanhang ist zu groß."
        }
    }
}

internal const val TEAM_CALENDAR_FILE_REFERENCES = "team-calendar-attachment-refs-v1"

internal fun TeamCalendarFileReference.isValid(): Boolean =
    teamFileId.matches(id) && teamFileKey.matches(key)

/**
 * Team events may mix inline attachments, whose data is checked, with team file references, which
 * need empty data and a well-formed id and key.
 */
internal fun validateTeamCalendarAttachments(attachments: List<CalendarEventAttachment>) {
    validateCalendarAttachmentMetadata(attachments)
    attachments.forEach { attachment ->
        val teamFile = attachment.teamFile
        if (teamFile == null) validateCalendarAttachmentData(attachment.base64Data, attachment.size)
        else require(attachment.base64Data.isEmpty() && teamFile.isValid())
    }
}

internal class CalendarAttachmentSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String
) {
    suspend fun externalize(payload: String): String {
        val record = CalendarEventStoreCodec.decodeRecord(payload, 0L, deleted = false)
        val attachments = record.event.attachments
        // Payloads without attachments return unchanged; otherwise every attachment is validated
        // before any upload.
        if (attachments.isEmpty()) return payload
        validateCalendarAttachments(attachments)
        val ids = attachments.map { attachment ->
            val id = service.calendarAttachmentId(session.userId, attachment.base64Data, key)
            require(id.matches(Regex("[a-f0-9]{64}")))
            // Upload is skipped when an entry already exists under the id, so repeated data is
            // stored once.
            if (!service.hasCalendarAttachment(session, id)) {
                service.putCalendarAttachment(
                    session,
                    id,
                    service.encryptVault(vaultId = id, plaintext = attachment.base64Data, vaultKey = key)
                )
            }
            // Reads the entry back, even if just uploaded, and requires decryption to reproduce
            // the original base64 before the id is accepted.
            val stored = service.getCalendarAttachment(session, id)
            require(stored.vaultId == id)
            if (service.openVaultWithKey(MorgaRemoteVault(stored, 0L, "", emptyList()), key).plaintext != attachment.base64Data) {
                throw IllegalArgumentException("Der Terminanhang wurde nicht vollständig bestätigt.")
            }
            id
        }
        // Blanks base64Data so only metadata goes into the envelope.
        val metadata = record.copy(
            event = record.event.copy(attachments = record.event.attachments.map { it.copy(base64Data = "") })
        )
        return CollectionFields.encode(FORMAT, CalendarEventStoreCodec.encodeRecord(metadata), *ids.toTypedArray())
    }

    suspend fun hydrate(payload: String): String {
        // Anything not starting with the format marker is returned untouched.
        val envelope = decodeEnvelope(payload) ?: return payload
        val (record, ids) = envelope
        // Pairs ids with attachments by position; decodeEnvelope has already checked the counts
        // are equal.
        val hydrated = record.event.attachments.mapIndexed { index, metadata ->
            val stored = service.getCalendarAttachment(session, ids[index])
            require(stored.vaultId == ids[index])
            val data = service.openVaultWithKey(MorgaRemoteVault(stored, 0L, "", emptyList()), key).plaintext
            validateCalendarAttachmentData(data, metadata.size)
            // Recomputing the id from the decrypted data rejects a vault entry whose content does
            // not match its reference.
            val recomputed = service.calendarAttachmentId(session.userId, data, key)
            if (recomputed != ids[index]) {
                throw IllegalArgumentException("Dateiinhalt und Referenz stimmen nicht überein.")
            }
            metadata.copy(base64Data = data)
        }
        // Re-runs the full limits on the rebuilt list, which also rejects any attachment that
        // carries a team file reference.
        validateCalendarAttachments(hydrated)
        return CalendarEventStoreCodec.encodeRecord(record.copy(event = record.event.copy(attachments = hydrated)))
    }

    companion object {
        private const val FORMAT = "calendar-event-attachments-v1"

        /**
         * Ids referenced by an envelope, deduplicated and sorted; empty for non-envelope payloads.
         */
        internal fun fileReferences(payload: String): List<String> =
            decodeEnvelope(payload)?.second.orEmpty().distinct().sorted()

        private fun decodeEnvelope(payload: String): Pair<StoredCalendarEvent, List<String>>? {
            // Envelopes begin with the length-prefixed format marker as their first field.
            if (!payload.startsWith("29:$FORMAT")) return null
            val fields = CollectionFields.decode(payload)
            require(fields.size >= 2 && fields[0] == FORMAT)
            val record = CalendarEventStoreCodec.decodeRecord(fields[1], 0L, deleted = false)
            val ids = fields.drop(2)
            // Requires one id per attachment, at most 20, each 64 lowercase hex characters.
            require(ids.size == record.event.attachments.size && ids.size <= 20 && ids.all { it.matches(Regex("[a-f0-9]{64}")) })
            return record to ids
        }
    }
}
