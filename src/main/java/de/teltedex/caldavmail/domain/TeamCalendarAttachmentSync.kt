/*
 * Converts calendar event attachments between inline base64 data and encrypted team-calendar
 * files, and back. externalize encrypts and uploads each inline attachment through the service,
 * replaces its data with a file reference, then reads it back to confirm the round trip. hydrate
 * downloads and decrypts the file and checks its content against the reference. Both directions
 * recurse into team occurrence overrides, using the shared session and calendarId.
 */
package de.teltedex.caldavmail.domain

class TeamCalendarAttachmentSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val calendarId: String,
) {
    suspend fun externalize(
        event: CalendarEvent,
        vaultKey: String,
    ): CalendarEvent {
        validateTeamCalendarAttachments(event.attachments)
        val attachments = event.attachments.map { attachment ->
            if (attachment.teamFile != null) {
                attachment
            } else {
                val fileKey = deriveTeamCalendarFileKey(calendarId, attachment.base64Data, vaultKey)
                val fileId = service.calendarAttachmentId(
                    "team:${this.calendarId}",
                    attachment.base64Data,
                    fileKey,
                )
                val reference = TeamCalendarFileReference(fileId, fileKey)
                require(reference.isValid())
                val envelope = service.encryptVault(fileId, attachment.base64Data, fileKey)
                service.putTeamCalendarAttachment(session, calendarId, envelope)
                val remote = attachment.copy(
                    base64Data = "",
                    teamFile = reference,
                )
                // Reads the upload back and compares it with the original; on a mismatch require
                // throws, aborting externalize even though earlier attachments were already
                // stored.
                require(hydrate(remote).base64Data == attachment.base64Data) {
                    "Die gespeicherte Teamdatei stimmt nicht mit dem Original überein."
                }
                remote
            }
        }
        // Overrides are events themselves, so their attachments are externalized with the same
        // vault key.
        val overrides = event.teamOccurrenceOverrides.map { externalize(it, vaultKey) }
        return event.copy(
            attachments = attachments,
            teamOccurrenceOverrides = overrides,
        )
    }

    suspend fun hydrate(attachment: CalendarEventAttachment): CalendarEventAttachment {
        // Attachments without a reference are inline already and are returned unchanged.
        val reference = attachment.teamFile ?: return attachment
        validateTeamCalendarAttachments(listOf(attachment))
        val envelope = service.getTeamCalendarAttachment(session, calendarId, reference.id)
        require(envelope.vaultId == reference.id)
        val plaintext = service.openVaultWithKey(
            vault = MorgaRemoteVault(envelope, 0, "", emptyList()),
            vaultKey = reference.key,
        ).plaintext
        validateCalendarAttachmentData(plaintext, attachment.size)
        // Recomputing the id from the decrypted content with the same "team:" scope and key must
        // give the stored id, so content that does not match its reference is rejected.
        val expectedId = service.calendarAttachmentId(
            "team:$calendarId",
            plaintext,
            reference.key,
        )
        require(expectedId == reference.id) { "Dateiinhalt und Referenz stimmen nicht überein." }
        return attachment.copy(
            base64Data = plaintext,
            teamFile = null,
        )
    }

    suspend fun hydrate(event: CalendarEvent): CalendarEvent =
        event.copy(
            attachments = event.attachments.map { hydrate(it) },
            teamOccurrenceOverrides = event.teamOccurrenceOverrides.map { hydrate(it) },
        )
}
