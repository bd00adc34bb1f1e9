/*
 * Converts calendar event records between their stored form and an encrypted cloud form, and ties
 * each event to an original calendar document when the event references one. externalize checks
 * the record, validates it against the original and uploads that document. It then encrypts either
 * a plain vault (format 1) or a three-field envelope that carries the remote reference (format 2).
 * hydrate reverses this by decrypting according to the format version, checking that the reference
 * agrees with the decoded event, downloading the document and validating it. Upload, download and
 * parse results are kept in instance state, so later calls on the same instance reuse them.
 */
package de.teltedex.caldavmail.domain

@Suppress("TooManyFunctions")
internal class CalendarOriginalRecordSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val local: CalendarOriginalDocuments,
    private val preferLocalOriginals: Boolean = false
) {
    private val files = CalendarOriginalDocumentSync(
        service = service,
        session = session,
        key = key,
        local = local
    )
    private val attachments = CalendarAttachmentSync(
        service = service,
        session = session,
        key = key
    )
    /**
     * Keyed by local document, so many events sharing one original cause a single files.upload per
     * instance.
     */
    private val uploaded = linkedMapOf<CalendarOriginalReference, CalendarOriginalRemoteReference>()
    /**
     * Remote references already fetched; later records with the same reference skip the download,
     * and validation then reads the document through local.load.
     */
    private val downloaded = linkedSetOf<CalendarOriginalRemoteReference>()
    /**
     * Only the most recently parsed document is cached here, so alternating between two documents
     * parses each one again.
     */
    private var validatedReference: CalendarOriginalReference? = null
    private var projections: Map<CalendarOriginalComponent, CalendarEvent> = emptyMap()

    suspend fun externalize(record: CollectionRecord): MorgaSyncChange {
        require(record.type == "calendar.event")
        val stored = CalendarEventStoreCodec.decodeRecord(
            raw = record.payload,
            deleted = record.deleted,
            revision = record.revision
        )
        require(stored.recordId == record.id)
        val reference = stored.original
        // Accepts only minimum versions 1 and 2, because 1..<3 excludes 3.
        require(record.minimumFormatVersion in 1..<3) {
            "Nicht unterstütztes Kalender-Mindestformat."
        }
        // A live record whose minimum version is 2 must carry a reference; for example, minimum 2
        // with a null reference fails here.
        require(record.deleted || reference != null || record.minimumFormatVersion == 1) {
            "Für diesen Datensatz fehlen die erforderlichen Kalenderoriginaldaten."
        }
        if (record.deleted) {
            // Deletions carry no cipher, and their version rises to 2 when a reference exists; for
            // example, minimum 1 with a reference gives 2.
            return MorgaSyncChange(
                type = record.type,
                id = record.id,
                expectedRevision = record.revision,
                deleted = true,
                cipher = null,
                formatVersion = maxOf(record.minimumFormatVersion, if (reference == null) 1 else 2)
            )
        }
        if (reference != null) validateOriginal(stored)
        val remote = reference?.let {
            uploaded.getOrPut(it.document) { files.upload(it.document) }
        }
        val attached = attachments.externalize(record.payload)
        // The envelope field order (FORMAT, attachments, reference) must match the decoding in
        // hydrate.
        val cipher = if (remote == null) {
            service.encryptVault(record.id, attached, key)
        } else {
            service.encryptCalendarOriginal(
                recordId = record.id,
                plaintext = CollectionFields.encode(
                    FORMAT,
                    attached,
                    remote.encode()
                ),
                vaultKey = key
            )
        }
        val formatVersion = if (remote == null) 1 else 2
        // Rejects a cipher bound to another record id or format than the one chosen above.
        require(cipher.vaultId == record.id && cipher.formatVersion == formatVersion)
        return MorgaSyncChange(
            type = record.type,
            id = record.id,
            expectedRevision = record.revision,
            deleted = false,
            cipher = cipher,
            formatVersion = formatVersion,
            fileIds = CalendarAttachmentSync.fileReferences(attached)
        )
    }

    suspend fun hydrate(record: MorgaSyncRecord): CollectionRemote {
        require(record.type == "calendar.event" && record.formatVersion in 1..2) {
            "Nicht unterstütztes Kalender-Cloudformat."
        }
        if (record.deleted) {
            require(record.cipher == null)
            return CollectionRemote(
                revision = record.revision,
                payload = "",
                deleted = true,
                formatVersion = record.formatVersion
            )
        }
        val cipher = requireNotNull(record.cipher)
        // The cipher must match the record's id and declared format before it is opened.
        require(cipher.vaultId == record.id && cipher.formatVersion == record.formatVersion)
        val reference: CalendarOriginalRemoteReference?
        val payload = if (record.formatVersion == 2) {
            val plaintext = service.openCalendarOriginal(record.id, cipher, key)
            val fields = CollectionFields.decode(plaintext)
            // Exactly three fields are expected, tagged with FORMAT; index 1 holds attachments and
            // index 2 holds the reference.
            require(fields.size == 3 && fields[0] == FORMAT) {
                "Ungültiger Kalenderoriginal-Umschlag."
            }
            reference = CalendarOriginalRemoteReference.decode(fields[2])
            attachments.hydrate(fields[1])
        } else {
            reference = null
            // Format 1 is opened as a vault built from the cipher and revision, with empty
            // remaining fields.
            attachments.hydrate(
                service.openVaultWithKey(
                    vault = MorgaRemoteVault(cipher, record.revision, "", emptyList()),
                    vaultKey = key
                ).plaintext
            )
        }
        val stored = CalendarEventStoreCodec.decodeRecord(
            raw = payload,
            deleted = false,
            revision = record.revision
        )
        require(stored.recordId == record.id)
        // A version 1 payload must not claim an original, since only format 2 binds one.
        if (reference == null) {
            require(stored.original == null) {
                "Eine Originalreferenz benötigt das gebundene Kalenderformat."
            }
        }
        require(reference == null || stored.original?.document == reference.document) {
            "Originaldatei und Kalenderdatensatz sind verschieden zugeordnet."
        }
        // The reference is added to the set only after download returns; if download throws, a
        // later record will retry it.
        val downloadedDocument = if (reference == null || reference in downloaded) {
            null
        } else {
            files.download(reference, preferLocal = preferLocalOriginals).also {
                downloaded += reference
            }
        }
        // Validation uses the freshly downloaded document when present, otherwise local.load.
        if (reference != null) validateOriginal(stored, downloadedDocument)
        return CollectionRemote(
            revision = record.revision,
            payload = payload,
            deleted = false,
            formatVersion = record.formatVersion
        )
    }

    private suspend fun validateOriginal(
        stored: StoredCalendarEvent,
        downloadedDocument: CalendarOriginalDocument? = null
    ) {
        val reference = requireNotNull(stored.original)
        // Reparses only when the document changes, so consecutive events from one original share a
        // single readEvents.
        if (validatedReference != reference.document) {
            val document = downloadedDocument ?: local.load(reference.document)
            require(document.reference == reference.document)
            val events = document.readEvents()
            // Components and events are paired by position, and zip drops any surplus on either
            // side.
            projections = document.components.zip(events).toMap()
            validatedReference = document.reference
        }
        // A component missing from the map yields null, which passes only if the stored event's
        // projection is also null.
        val projected = projections[reference.component]
            ?.originalProjection()
        require(projected == stored.event.originalProjection()) {
            "Termindaten und Kalenderoriginal stimmen nicht überein."
        }
    }

    private companion object {
        const val FORMAT = "calendar-event-original-v1"
    }
}
